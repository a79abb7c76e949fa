package com.pelsavik.botsdk.models

/**
 * The upload endpoint's answer; responseObject describes the stored file.
 */
class FileUploadResponse {
    var responseObject: ResponseObject? = null
}
