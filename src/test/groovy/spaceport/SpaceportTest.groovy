package spaceport

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpaceportTest {
    @TempDir
    File scratch

    @Test
    void anyOtherArgumentPrintsTheUsageAndFails() {
        def run = Answers.runProgram(['--start'], '', scratch, scratch)

        assert run.exit != 0
        assert run.output.contains('Usage: java -jar spaceport.jar --create-port')
    }
}
