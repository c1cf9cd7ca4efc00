/*
 * Test helper: runs code with its prompts answered from the given lines and returns what it
 * printed, with the colour codes left in.
 */
package spaceport

class Answers {
    static String feed(String lines, Closure code) {
        def originalIn = System.in
        def originalOut = System.out
        def printed = new ByteArrayOutputStream()
        System.setIn(new ByteArrayInputStream(lines.getBytes('UTF-8')))
        System.setOut(new PrintStream(printed, true, 'UTF-8'))
        try {
            code()
        }
        finally {
            System.setIn(originalIn)
            System.setOut(originalOut)
        }
        return printed.toString('UTF-8')
    }

    /**
     * The CouchDB server that the tests use, from COUCHDB_ADDRESS, COUCHDB_USER and
     * COUCHDB_PASSWORD (.ci/run sets them for the replacement it starts).
     */
    static Map couchdb() {
        def settings = [address: System.getenv('COUCHDB_ADDRESS'), user: System.getenv('COUCHDB_USER'), password: System.getenv('COUCHDB_PASSWORD')]
        assert settings.every { it.value }, 'Set COUCHDB_ADDRESS, COUCHDB_USER and COUCHDB_PASSWORD to a running CouchDB'
        return settings
    }

    /**
     * Runs spaceport.Spaceport in a new JVM on the test class path, in the given working folder
     * and home, with its standard input fed from the lines. Given interruptAt, the input stays
     * open and the program is sent SIGINT once it has printed that text. A run longer than the
     * timeout is killed and fails the test.
     */
    static Map runProgram(List arguments, String lines, File directory, File home, long timeoutSeconds = 60, String interruptAt = null) {
        def command = [System.getProperty('java.home') + '/bin/java', "-Duser.home=${ home }", '-cp', System.getProperty('java.class.path'), 'spaceport.Spaceport'] + arguments
        def process = new ProcessBuilder(command*.toString()).directory(directory).redirectErrorStream(true).start()
        def printed = new ByteArrayOutputStream()
        def reader = Thread.start { printed << process.inputStream }
        def input = process.outputStream.newWriter('UTF-8')
        input << lines
        input.flush()
        if (interruptAt) {
            def deadline = System.currentTimeMillis() + timeoutSeconds * 1000
            while (process.alive && !printed.toString('UTF-8').contains(interruptAt) && System.currentTimeMillis() < deadline) {
                sleep(100)
            }
            ['kill', '-INT', process.pid()].execute().waitFor()
        }
        else {
            input.close()
        }
        if (!process.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw new AssertionError("The program did not end in ${ timeoutSeconds } s:\n${ printed.toString('UTF-8') }")
        }
        reader.join()
        return [exit: process.exitValue(), output: printed.toString('UTF-8')]
    }
}
