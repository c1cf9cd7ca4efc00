/*
 * Checks the wizard's name, host and debug steps in-process, feeding each step its answers and
 * reading the manifest that it fills.
 */
package spaceport.bridge

import org.junit.jupiter.api.Test
import spaceport.Answers

class OnboardingStepsTest {
    def onboarding = new Onboarding()

    @Test
    void identifyNormalisesATypedNameAndRefusesOneThatLeavesOnlyThePrefix() {
        // !!! keeps nothing after normalising, so it is refused; my app! is expected to come out
        // as port-my-app.
        def printed = Answers.feed('6\n!!!\n6\nmy app!\n') { onboarding.identify() }

        assert printed.count('Invalid Spaceport name. Try again.') == 1
        assert onboarding.manifest['spaceport name'] == 'port-my-app'
    }

    @Test
    void hostSplitsHostAndPort() {
        Answers.feed('2\nexample.org:8080\n') { onboarding.host() }

        // The port is stored as the typed string, not as a number.
        assert onboarding.manifest['host'] == [port: '8080', address: 'example.org']
    }

    @Test
    void aBareHostAsksForAPortUntilItIsDigits() {
        // abc is refused once, then 8080 is taken as the port.
        def printed = Answers.feed('2\nexample.org\nabc\n8080\n') { onboarding.host() }

        assert printed.count('Port must be a number.') == 1
        assert onboarding.manifest['host'] == [port: '8080', address: 'example.org']
    }

    @Test
    void debugModeStoresTheAnswer() {
        Answers.feed('1\n') { onboarding.debugMode() }

        assert onboarding.manifest['debug'] == true
    }
}
