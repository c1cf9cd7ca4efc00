/*
 * Runs the built program in separate JVMs through Answers.runProgram and checks only its exit
 * code, its printed text and the files it leaves behind. One test passes a wrong argument and
 * expects the usage line. One drives the whole wizard three times against the same working folder
 * and the same CouchDB, so each run finds what the previous run wrote. One interrupts the program
 * at its first prompt.
 */
package spaceport

import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import spaceport.computer.memory.physical.CouchHandler

class SpaceportTest {
    @TempDir
    File scratch

    @Test
    void anyOtherArgumentPrintsTheUsageAndFails() {
        // Anything other than exactly --create-port should reach the usage branch; the empty input
        // is closed at once, so no prompt could hang the run.
        def run = Answers.runProgram(['--start'], '', scratch, scratch)

        assert run.exit != 0
        assert run.output.contains('Usage: java -jar spaceport.jar --create-port')
    }

    /**
     * The answers for one whole run of the wizard in a fresh working folder: the working folder as
     * root, a typed name and host, the test CouchDB without remembering its password, the first
     * administrator offered, both asset routes and a Mercury scaffold.
     */
    def answers(Map couchdb, String administratorAnswers, String assetAnswers, String lastAnswer = '') {
        def address = couchdb.address - ~'^https?://'
        return "1\n6\ne2e port\n2\nlocalhost:8080\n2\n${ address }\n2\n${ couchdb.user }\n${ couchdb.password }\n2\n" +
                "1\n${ administratorAnswers }${ assetAnswers }1\n1\n1\n${ lastAnswer }"
    }

    @Test
    void createPortWritesTheManifestThenKeepsItAsBackupOrDraftOnTheNextRuns() {
        def couchdb = Answers.couchdb()
        // The first run needs a server with no users database so that it creates a new
        // administrator; a DELETE of a missing database answers 404, which request returns instead
        // of throwing.
        new CouchHandler(couchdb.address, couchdb.user, couchdb.password).request('DELETE', '/users')
        def directory = new File(scratch, 'work')
        directory.mkdirs()
        // The trailing separator matches the form in which the wizard records the spaceport root
        // in the manifest.
        def root = directory.canonicalPath + File.separator
        def manifest = new File(root + 'port-e2e-port/port-e2e-port.spaceport')

        def run = Answers.runProgram(['--create-port'], answers(couchdb, 'secret\nsecret\n', '1\n1\n'), directory, scratch)

        assert run.exit == 0, run.output
        def written = manifest.text
        ['spaceport name: port-e2e-port', "spaceport root: ${ root }", 'debug: true', 'port: 8080', 'address: localhost',
         "address: ${ couchdb.address }", "username: ${ couchdb.user }", 'password: null',
         "/*/assets/ : 'static/*'", "/assets/ : 'port-e2e-port/assets/*'"].each { assert written.contains(it) }
        // The password was not remembered, so the manifest should hold password: null and no copy
        // of the secret anywhere.
        assert !written.contains(couchdb.password)

        // Second run: no administrator answers, because the user from the first run is now offered
        // and taking it asks for no password. The third asset answer declines the overwrite, and
        // the last answer, 2, is expected to leave the manifest untouched and put the new text in
        // a draft beside the port folder.
        run = Answers.runProgram(['--create-port'], answers(couchdb, '', '1\n1\n2\n', '2\n'), directory, scratch)

        assert run.exit == 0, run.output
        // The same answers produce the same manifest, so the draft must equal the first run's text
        // byte for byte.
        assert new File(root + 'port-e2e-port.draft').text == written
        assert manifest.text == written

        // Third run: the last answer, 1, is expected to move the old manifest to .bak and write
        // the new one in its place.
        run = Answers.runProgram(['--create-port'], answers(couchdb, '', '1\n1\n2\n', '1\n'), directory, scratch)

        assert run.exit == 0, run.output
        assert new File(manifest.path + '.bak').text == written
        assert manifest.text == written
    }

    /**
     * SigIgn in /proc/self/status is a hexadecimal mask in which the bit of value 2 stands for
     * signal 2, SIGINT; when that bit is set, the test is skipped instead of failing.
     */
    @Test
    void ctrlCAtAPromptAbortsTheMission() {
        // A process started with SIGINT ignored cannot install a handler for it.
        Assumptions.assumeFalse((Long.parseLong(new File('/proc/self/status').readLines().find { it.startsWith('SigIgn:') }.tokenize()[1], 16) & 2) != 0,
                'SIGINT is ignored in this process and its children')

        // The input stays open and empty, so the program blocks at its first prompt until
        // runProgram sees that prompt and sends SIGINT.
        def run = Answers.runProgram(['--create-port'], '', scratch, scratch, 60, 'Create a Spaceport Root:')

        // The interrupt is expected to end the run with the abort message and exit code 0, not
        // with a failure code.
        assert run.exit == 0
        assert run.output.contains('Mission aborted')
    }
}
