// Stand-in for the text-generation model's client SDK, which no registry here serves: no network and no
// canned text. Its reply is computed from the prompt alone. A step-rewrite prompt (one holding "Current
// Subject:", "Current Body:" and "Agent Custom Optimization Request:") gets the SUBJECT:/BODY: answer it
// asks for, built from that step and request; any other prompt gets a one-line note on its first line.
package com.google.ai.client.generativeai

class GenerateContentResponse(val text: String?)

class GenerativeModel(val modelName: String, val apiKey: String) {
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(rewriteStep(prompt) ?: "Noted: " + prompt.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(120))

    private fun rewriteStep(prompt: String): String? {
        val subjectMark = "Current Subject:"
        val bodyMark = "Current Body:"
        val requestMark = "Agent Custom Optimization Request:"
        if (subjectMark !in prompt || bodyMark !in prompt || requestMark !in prompt) return null
        val subject = prompt.substringAfter(subjectMark).substringBefore("\n").trim()
        val body = prompt.substringAfter(bodyMark).substringBefore(requestMark).trim()
        val request = prompt.substringAfter(requestMark).substringBefore("\n").trim().trimEnd('.')
        if (request.isEmpty()) return "SUBJECT: $subject\nBODY:\n$body"
        val topic = request.replace(Regex("^(please\\s+)?(mention|add|include|highlight|emphasi[sz]e|stress|focus on|talk about)\\s+", RegexOption.IGNORE_CASE), "")
        val topicTitle = topic.split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
        val paragraphs = body.split(Regex("\n\\s*\n")).toMutableList()
        val insertAt = if (paragraphs.size > 1) paragraphs.size - 1 else paragraphs.size
        paragraphs.add(insertAt, "One more thing worth your attention: $topic. I'd be glad to walk you through it.")
        return "SUBJECT: $subject | $topicTitle\nBODY:\n" + paragraphs.joinToString("\n\n")
    }
}
