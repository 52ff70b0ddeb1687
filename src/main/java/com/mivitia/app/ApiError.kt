/*
 * IOException that carries the HTTP status, or 0 when no request was sent.
 */
package com.mivitia.app

import java.io.IOException

class ApiError(val code: Int, message: String) : IOException(message)
