/*
 * Lists tutorial videos by screen, each with its watch URL and video id.
 */
package com.selsalix.amara.utilities

/**
 * The id repeats the URL's v parameter, so the two must be changed together; every entry except
 * EXAMPLE points to the same video.
 */
enum class LoginTutorial(val url : String, val id : String) {
    EXAMPLE("https://www.youtube.com/watch?v=i6gKF2AUpjw", "i6gKF2AUpjw"),
    HOME("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    DEMO("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    TOPUP("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    LOYALTY("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    USAGE_HISTORY("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    PURCHASE_HISTORY("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    DATA_GIFTING("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    MY_PROFILE("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    NOTIFICATIONS("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
    PURCHASE("https://www.youtube.com/watch?v=nw5Mc5bpq-A", "nw5Mc5bpq-A"),
}
