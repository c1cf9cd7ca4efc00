/*
 * Runs the wizard's database and administrator steps against the CouchDB named by the environment.
 * Each test gets a fresh Onboarding and a users database deleted beforehand. The tests then read
 * the results back through ClientDocument, View and the shared Spaceport.main_memory_core.
 */
package spaceport.bridge

import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.mindrot.jbcrypt.BCrypt
import spaceport.Answers
import spaceport.Spaceport
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.physical.View
import spaceport.personnel.ClientDocument

class DatabaseStepsTest {
    /**
     * The assertion fails at construction, and so fails every test, when the environment variables
     * are not set.
     */
    def couchdb = Answers.couchdb()
    def onboarding = new Onboarding()

    /**
     * The address without its scheme, as a user types it.
     */
    def typedAddress = couchdb.address - ~'^https?://'

    /**
     * Every test starts connected, with no users database and with the port name that the
     * administrator step builds names from.
     */
    @BeforeEach
    void emptyUsersDatabase() {
        Spaceport.main_memory_core = new CouchHandler(couchdb.address, couchdb.user, couchdb.password)
        Spaceport.main_memory_core.request('DELETE', '/users')
        onboarding.manifest['spaceport name'] = 'port-test'
    }

    @Test
    void databaseProbesUntilTheServerAnswersAndAsksAgainForRefusedCredentials() {
        // Cleared, so the test shows that database() itself sets the shared connection.
        Spaceport.main_memory_core = null
        // The port of a socket that was opened and closed again, so the first probe is expected to
        // find nothing listening there.
        def deadAddress = new URL(couchdb.address).host + ':' + new ServerSocket(0).withCloseable { it.localPort }

        // The answers give one dead address, then the real one, then an empty password, a wrong
        // password, and finally the right credentials.
        def printed = Answers.feed("2\n${ deadAddress }\n2\n${ typedAddress }\n2\n${ couchdb.user }\n\nwrong\n1\n2\n${ couchdb.user }\n${ couchdb.password }\n") {
            onboarding.database()
        }

        assert printed.count('Connection failed.') == 1
        assert printed.count('Password cannot be empty.') == 1
        // The refused credentials should lead back to the username prompt, so it is printed twice.
        assert printed.count('CouchDB Admin Username:') == 2
        assert onboarding.manifest['memory cores']['main'] == [address: 'http://' + typedAddress, username: couchdb.user, password: couchdb.password]
        assert Spaceport.main_memory_core.containsDatabase('_users')
    }

    @Test
    void aPasswordNotRememberedStaysOutOfTheManifest() {
        Answers.feed("1\n2\n${ couchdb.user }\n${ couchdb.password }\n2\n") {
            onboarding.database()
        }

        assert onboarding.manifest['memory cores']['main'].password == null
    }

    @Test
    void administratorCreatesANewAdministratorAndOffersItOnTheNextRun() {
        // first and second differ, so the step should refuse them once before the matching secret
        // pair is taken.
        def printed = Answers.feed('2\ncaptain\nfirst\nsecond\nsecret\nsecret\n') { onboarding.administrator() }

        assert printed.count('Passwords do not match.') == 1
        def captain = ClientDocument.getClientDocument('captain')
        // The name and e-mail come from the port name set in the BeforeEach method: port-test
        // Administrator and captain@port-test.
        assert captain.fields == [name: 'port-test Administrator', 'e-mail': 'captain@port-test']
        assert captain.hasPermission('spaceport-administrator')
        assert BCrypt.checkpw('secret', captain.hash)
        assert View.get('user-views', 'admin-list', 'users').rows*.id == ['captain']

        def selected = null
        // A new Onboarding is used so that the offer comes from the server's admin-list view, not
        // from state left in the first object; answer 1 takes captain.
        printed = Answers.feed('1\n') { selected = new Onboarding().administrator() }

        assert printed.contains('1)\u001B[0m captain')
        assert !printed.contains('Enter a password:')
        assert selected.contains('captain')
    }

    @Test
    void administratorPromotesAnExistingUser() {
        // The users database was deleted before the test, so it has to exist again before the
        // document's PUT can store the user.
        Spaceport.main_memory_core.createDatabase('users')
        ClientDocument.createNewClientDocument('crew', 'pass')

        // crew already exists, so the step is expected to grant the permission to that user
        // instead of creating one.
        Answers.feed('2\ncrew\n1\n') { onboarding.administrator() }

        assert ClientDocument.getClientDocument('crew').hasPermission('spaceport-administrator')
    }
}
