/*
 * The program's entry point and the state its parts share. `store` holds run-wide flags (the
 * onboarding wizard sets store._debug), `version` is the build's version, and main_memory_core is
 * the CouchHandler that the wizard's database step connects.
 */
package spaceport

import spaceport.bridge.Command
import spaceport.bridge.Onboarding

class Spaceport {
    static def store = [:]

    /**
     * Read from spaceport.properties, which the build fills with the project's version.
     */
    static def version = Spaceport.getResourceAsStream('/spaceport.properties').withCloseable { stream ->
        def properties = new Properties()
        properties.load(stream)
        return properties.getProperty('version')
    }

    static def main_memory_core = null

    static void main(String[] args) {
        if (args.toList() == ['--create-port']) {
            Onboarding.createPort()
        }
        else {
            Command.error('Usage: java -jar spaceport.jar --create-port')
            System.exit(1)
        }
    }
}
