/*
 * Drives the wizard's file steps (assets, module scaffolds and root choice) inside a temporary
 * folder. Two helpers prepare the state: one sets the manifest's root and name, and the other
 * points user.home and user.dir into the temporary folder for the length of a closure. The tests
 * compare the written files byte for byte with the bundled resources and check the paths recorded
 * in the manifest.
 */
package spaceport.bridge

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import spaceport.Answers
import spaceport.Spaceport

class FileStepsTest {
    @TempDir
    File root

    def onboarding = new Onboarding()

    /**
     * The trailing separator follows the form in which the wizard itself records the root.
     */
    def useScratchRoot() {
        onboarding.manifest['spaceport root'] = root.path + File.separator
        onboarding.manifest['spaceport name'] = 'port-test'
    }

    @Test
    void defineAssetsCopiesTheBundledAssetsAndAsksOnceBeforeOverwriting() {
        useScratchRoot()

        // The folder is fresh, so no overwrite question is expected on this first run.
        Answers.feed('1\n1\n') { onboarding.defineAssets() }

        assert onboarding.manifest['static assets'].paths == ['/*/assets/': 'static/*', '/assets/': 'port-test/assets/*']
        assert new File(root, 'port-test/assets').directory
        // The copies are compared with the resources under /default-assets that the program
        // bundles.
        ['img/40X.webp', 'img/50X.webp', 'js/hud-core.js', 'css/spacewalk.css'].each { path ->
            assert new File(root, 'static/' + path).bytes == Spaceport.getResourceAsStream('/default-assets/' + path).bytes
        }

        // Now the assets exist, so the overwrite question should be asked exactly once; the final
        // 2 declines it.
        def printed = Answers.feed('1\n1\n2\n') { onboarding.defineAssets() }

        assert printed.count('Overwrite existing assets?') == 1
    }

    @Test
    void moduleCreationWritesEveryVoyagerFileAfterADeclinedScaffold() {
        useScratchRoot()

        // The answers are expected to decline the first scaffold offered and then choose Voyager,
        // which is checked by the Voyager files found afterwards.
        def printed = Answers.feed('1\n2\n3\n1\n') { onboarding.moduleCreation() }

        assert !printed.contains('Failed to copy')
        def files = ['modules/App.groovy', 'modules/Router.groovy', 'modules/Monitor.groovy', 'modules/Login.groovy',
                     'modules/datatypes/Message.groovy', 'launchpad/parts/home/index.ghtml', 'launchpad/parts/home/about.ghtml',
                     'launchpad/parts/home/contact.ghtml', 'launchpad/parts/user/login.ghtml', 'launchpad/parts/user/user.ghtml',
                     'launchpad/parts/user/register.ghtml', 'launchpad/parts/admin/admin.ghtml']
        // Every file of the Voyager scaffold, the modules and the launchpad parts, should match
        // its bundled resource exactly.
        files.each { path ->
            assert new File(root, 'port-test/' + path).bytes == Spaceport.getResourceAsStream('/scaffolds/Voyager/' + path).bytes
        }
    }

    /**
     * The root step looks in the home and working folders; both properties are restored in
     * finally, so a failed test does not leave them changed for later tests.
     */
    def withScratchHomeAndWorkingFolder(Closure code) {
        def original = [home: System.getProperty('user.home'), directory: System.getProperty('user.dir')]
        System.setProperty('user.home', new File(root, 'home').path)
        System.setProperty('user.dir', new File(root, 'work').path)
        try {
            code()
        }
        finally {
            System.setProperty('user.home', original.home)
            System.setProperty('user.dir', original.directory)
        }
    }

    @Test
    void rootOffersAndTakesARootFoundInTheHomeFolder() {
        // The .spaceport-root marker file is what should make this folder appear as a root to
        // offer.
        def found = new File(root, 'home/spaceport')
        found.mkdirs()
        new File(found, '.spaceport-root').createNewFile()

        def printed = withScratchHomeAndWorkingFolder { Answers.feed('1\n') { onboarding.root() } }

        assert printed.contains(found.path)
        assert onboarding.manifest['spaceport root'] == found.path + File.separator
    }

    @Test
    void rootCreatesATypedMissingPathWithItsMarkerAfterOneReSpecify() {
        def typed = new File(root, 'ports/new').path

        // The typed path does not exist; the answers specify it once again before accepting it, so
        // creation happens only after one re-specify.
        withScratchHomeAndWorkingFolder { Answers.feed("2\n${ typed }\n2\n2\n${ typed }\n1\n") { onboarding.root() } }

        // The marker should be created in the new folder along with the folder itself.
        assert new File(typed, '.spaceport-root').file
        assert onboarding.manifest['spaceport root'] == typed + File.separator
    }
}
