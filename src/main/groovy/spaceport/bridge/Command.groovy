/*
 * The console layer of the command-line programs. Every printing member replaces each [NAME] in
 * its text with the ANSI escape of that name in ansiControlCodes, so '[RED]Failed' is printed in
 * red. The prompts read from System.console() when there is one, and otherwise from the lines of
 * System.in, so a piped run or a test can answer them.
 */
package spaceport.bridge

import spaceport.Spaceport

class Command {
    static def ansiControlCodes = [
            'BLACK'       : '\u001B[30m',
            'RED'         : '\u001B[91m',
            'GREEN'       : '\u001B[92m',
            'YELLOW'      : '\u001B[93m',
            'BLUE'        : '\u001B[94m',
            'MAGENTA'     : '\u001B[95m',
            'CYAN'        : '\u001B[96m',
            'WHITE'       : '\u001B[97m',
            'GRAY'        : '\u001B[90m',
            'DRED'        : '\u001B[31m',
            'DBLUE'       : '\u001B[34m',
            'BOLD'        : '\u001B[1m',
            'BOLD_OFF'    : '\u001B[22m',
            'DIM'         : '\u001B[2m',
            'REVERSE'     : '\u001B[7m',
            'REVERSE_OFF' : '\u001B[27m',
            'RESET'       : '\u001B[0m',
            'CLEAR_LINE'  : '\u001B[2K\r'
    ]

    /**
     * Start times and titles of the operations begun with startOperation, by their keys.
     */
    static def operations = [:]

    /**
     * The reader over System.in used when there is no console. It is made again whenever
     * System.in has been replaced since.
     */
    static BufferedReader inputReader = null
    static InputStream inputSource = null

    /**
     * Replaces each [NAME] that ansiControlCodes knows; any other bracketed text stays as it is.
     */
    static String colorize(def text) {
        return String.valueOf(text).replaceAll(/\[([A-Z_]+)\]/) { match, name ->
            ansiControlCodes.containsKey(name) ? ansiControlCodes[name] : match
        }
    }

    static void print(def text) {
        System.out.print(colorize(text))
        System.out.flush()
    }

    static void println() {
        System.out.println()
    }

    static void println(def text) {
        System.out.println(colorize(text))
    }

    /**
     * Prints a triple-quoted text without the indentation that all of its lines share.
     */
    static void printParagraph(def text) {
        println(text.toString().stripIndent())
    }

    static void printHeader(def title) {
        println()
        println("[BOLD][CYAN]=== ${ title } ${ '=' * Math.max(3, 60 - title.toString().length()) }[RESET]")
        println()
    }

    /**
     * Prints only while Spaceport.store._debug is true.
     */
    static void debug(def text) {
        if (Spaceport.store._debug) {
            println("[GRAY]${ text }[RESET]")
        }
    }

    static void error(def text) {
        println("[RED]${ text }[RESET]")
    }

    static def success(def text) {
        println("[GREEN]${ text }[RESET]")
        return text
    }

    static void startOperation(def key, def title, def colour) {
        operations[key] = [title: title, start: System.currentTimeMillis()]
        println("[${ colour }]${ title }...[RESET]")
    }

    static void endOperation(def key) {
        def operation = operations.remove(key)
        if (operation) {
            println("[GRAY]${ operation.title } took ${ System.currentTimeMillis() - operation.start } ms[RESET]")
        }
    }

    /**
     * Reads one line, from the console when there is one. The end of the input is an error, as no
     * prompt could ever be answered after it.
     */
    static String readLine() {
        def line
        if (System.console()) {
            line = System.console().readLine()
        }
        else {
            if (inputReader == null || !inputSource.is(System.in)) {
                inputSource = System.in
                inputReader = new BufferedReader(new InputStreamReader(System.in))
            }
            line = inputReader.readLine()
        }
        if (line == null) {
            throw new EOFException('The input ended before the prompt was answered.')
        }
        return line
    }

    static String promptInput(def prompt) {
        print("[BOLD]${ prompt }[RESET] ")
        return readLine()
    }

    /**
     * Like promptInput, but a console does not echo what is typed.
     */
    static String promptPasswordInput(def prompt) {
        print("[BOLD]${ prompt }[RESET] ")
        if (System.console()) {
            def password = System.console().readPassword()
            if (password == null) {
                throw new EOFException('The input ended before the prompt was answered.')
            }
            return new String(password)
        }
        return readLine()
    }

    /**
     * Lists the options numbered from 1 and returns the option chosen, the object from the list
     * itself. Anything but one of the numbers is refused and asked again.
     */
    static def promptMultiInput(def prompt, def options) {
        while (true) {
            println("[BOLD]${ prompt }[RESET]")
            options.eachWithIndex { option, index ->
                println("  [CYAN]${ index + 1 })[RESET] ${ option }")
            }
            def answer = promptInput('Enter a number:').trim()
            if (answer.isInteger() && answer.toInteger() in 1..options.size()) {
                return options[answer.toInteger() - 1]
            }
            error("Choose a number from 1 to ${ options.size() }.")
        }
    }
}
