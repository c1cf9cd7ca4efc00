/*
 * A connection to a CouchDB server through its HTTP API, as one administrator. Building one is the
 * credential check: the constructor asks the server for the session of those credentials and
 * throws when they are refused. The documents and views reach the server through request.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class CouchHandler {
    def address
    def authorization

    CouchHandler(def address, def user, def password) {
        this.address = address.toString().replaceAll('/+$', '')
        this.authorization = 'Basic ' + "${ user }:${ password }".getBytes('UTF-8').encodeBase64().toString()

        request('GET', '/_session')
    }

    boolean containsDatabase(def name) {
        return request('HEAD', "/${ encode(name) }").status == 200
    }

    def createDatabase(def name) {
        return request('PUT', "/${ encode(name) }").body
    }

    static String encode(def part) {
        return URLEncoder.encode(part.toString(), 'UTF-8').replace('+', '%20')
    }

    /**
     * Sends one request, with the body as JSON when there is one, and returns the status and the
     * parsed answer. 404 is returned like a success, for the callers that ask whether something is
     * there; any other status from 400 up is thrown with the server's reason.
     */
    def request(def method, def path, def body = null) {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection()
        connection.requestMethod = method
        connection.setRequestProperty('Authorization', authorization)
        connection.setRequestProperty('Accept', 'application/json')

        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty('Content-Type', 'application/json')
            connection.outputStream.withWriter('UTF-8') { it << JsonOutput.toJson(body) }
        }

        def status = connection.responseCode
        def text = (status < 400 ? connection.inputStream : connection.errorStream)?.getText('UTF-8')
        def answer = text ? new JsonSlurper().parseText(text) : null

        if (status >= 400 && status != 404) {
            throw new IOException("CouchDB answered ${ status } to ${ method } ${ path }: ${ answer?.reason ?: text }")
        }

        return [status: status, body: answer]
    }
}
