/*
 * Checks the console layer in-process, with Answers.feed standing in for the input and capturing
 * what is printed.
 */
package spaceport.bridge

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import spaceport.Answers
import spaceport.Spaceport

class CommandTest {
    /**
     * Spaceport.store is static and shared by every test in the JVM, so the debug flag is reset
     * after each test.
     */
    @AfterEach
    void debugOff() {
        Spaceport.store._debug = false
    }

    @Test
    void knownNamesBecomeTheirCodesAndOthersStay() {
        def printed = Answers.feed('') { Command.println('[RED]red[RESET] [NOT_A_CODE] [1]') }

        // NOT_A_CODE is not a key of ansiControlCodes, and 1 does not match [A-Z_]+, so both stay
        // as typed.
        assert printed == '\u001B[91mred\u001B[0m [NOT_A_CODE] [1]' + System.lineSeparator()
    }

    @Test
    void aWrongNumberIsAskedAgainAndTheChosenObjectReturned() {
        def chosen = new File('chosen')
        def answer = null

        // 0 is out of range, second is not a number and 3 is above 2, which gives three refusals
        // and four menus; 2 then returns the File object itself.
        def printed = Answers.feed('0\nsecond\n3\n2\n') {
            answer = Command.promptMultiInput('Pick one:', ['first', chosen])
        }

        assert answer.is(chosen)
        assert printed.count('Choose a number from 1 to 2.') == 3
        assert printed.count('Pick one:') == 4
    }

    @Test
    void debugPrintsOnlyInDebugMode() {
        Spaceport.store._debug = false
        assert Answers.feed('') { Command.debug('hidden') } == ''

        Spaceport.store._debug = true
        assert Answers.feed('') { Command.debug('shown') }.contains('shown')
    }
}
