package vn.dalnoro.mobile

import java.io.IOException

// Carries the Connect backend's error code alongside the human message, so
// the UI can branch on it while still showing the message. `code` is empty
// when the response carries no error code.
class ConnectApiException(val code: String, message: String, val status: Int) : IOException("HTTP $status: $message")
