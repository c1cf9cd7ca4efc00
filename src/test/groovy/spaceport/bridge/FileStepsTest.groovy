package spaceport.bridge

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import spaceport.Answers
import spaceport.Spaceport

class FileStepsTest {
    @TempDir
    File root

    def onboarding = new Onboarding()

    def useScratchRoot() {
        onboarding.manifest['spaceport root'] = root.path + File.separator
        onboarding.manifest['spaceport name'] = 'port-test'
    }

    @Test
    void defineAssetsCopiesTheBundledAssetsAndAsksOnceBeforeOverwriting() {
        useScratchRoot()

        Answers.feed('1\n1\n') { onboarding.defineAssets() }

        assert onboarding.manifest['static assets'].paths == ['/*/assets/': 'static/*', '/assets/': 'port-test/assets/*']
        assert new File(root, 'port-test/assets').directory
        ['img/40X.webp', 'img/50X.webp', 'js/hud-core.js', 'css/spacewalk.css'].each { path ->
            assert new File(root, 'static/' + path).bytes == Spaceport.getResourceAsStream('/default-assets/' + path).bytes
        }

        def printed = Answers.feed('1\n1\n2\n') { onboarding.defineAssets() }

        assert printed.count('Overwrite existing assets?') == 1
    }

    @Test
    void moduleCreationWritesEveryVoyagerFileAfterADeclinedScaffold() {
        useScratchRoot()

        def printed = Answers.feed('1\n2\n3\n1\n') { onboarding.moduleCreation() }

        assert !printed.contains('Failed to copy')
        def files = ['modules/App.groovy', 'modules/Router.groovy', 'modules/Monitor.groovy', 'modules/Login.groovy',
                     'modules/datatypes/Message.groovy', 'launchpad/parts/home/index.ghtml', 'launchpad/parts/home/about.ghtml',
                     'launchpad/parts/home/contact.ghtml', 'launchpad/parts/user/login.ghtml', 'launchpad/parts/user/user.ghtml',
                     'launchpad/parts/user/register.ghtml', 'launchpad/parts/admin/admin.ghtml']
        files.each { path ->
            assert new File(root, 'port-test/' + path).bytes == Spaceport.getResourceAsStream('/scaffolds/Voyager/' + path).bytes
        }
    }
}
