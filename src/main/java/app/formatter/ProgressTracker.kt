package app.formatter

import com.altatix.notification.Work

/** Announces work on the server's log, and logs how it ended. */
class ProgressTracker {
    fun begin(work: Work): Progress {
        log("${work.title} started in ${work.project}.")
        return Progress(work)
    }

    /** One piece of work in progress; each call logs its outcome with the work's title. */
    class Progress internal constructor(private val work: Work) {
        fun complete(summary: String) = log("${work.title} finished: $summary.")

        fun fail(message: String) = log("${work.title} failed: $message")

        fun cancel() = log("${work.title} was cancelled.")
    }
}

private fun log(line: String) = System.err.println("Formatter: $line")
