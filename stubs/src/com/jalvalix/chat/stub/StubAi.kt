// Stand-in for the AI image generator (upravaobr/) and the AI chat partner (ai_chat.php), which
// can't be had here: plain code that draws an image or builds a reply from the request.
package com.jalvalix.chat.stub

import com.google.gson.JsonParser
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random

internal class StubAi(dir: File) {
    private val designs = JsonParser.parseString(File(dir, "designs.json").readText())
    private val history = HashMap<Int, MutableList<String>>()
    private val chats = HashMap<Int, MutableList<Map<String, String>>>()

    /** A picture from base64 or a data URI; null when it does not decode. */
    private fun picture(data: String) =
        runCatching { ImageIO.read(Base64.getMimeDecoder().decode(data.substringAfter(",")).inputStream()) }.getOrNull()

    private fun generate(r: Req): Any {
        val prompt = r.str("prompt").ifEmpty { return mapOf("success" to false, "error" to "Zadejte prompt") }
        val (w, h) = (r.int("gen_width") ?: 512).coerceIn(64, 1024) to (r.int("gen_height") ?: 768).coerceIn(64, 1024)
        val seed = r.str("seed").toLongOrNull()?.takeIf { it >= 0 } ?: Random.nextLong(1L shl 31)
        val source = r.files["image"]?.let { ImageIO.read(it.bytes.inputStream()) }
        val mask = r.str("mask_data").takeIf { it.isNotEmpty() }?.let(::picture)
        val count = (r.int("num_variants") ?: 1).coerceIn(1, 4)
        val urls = (1..count).map { v ->
            val png = ByteArrayOutputStream().also { ImageIO.write(draw(prompt, v, count, w, h, source, mask), "png", it) }
            StubChatServer.store("ai", "ai.png", png.toByteArray())
        }
        history.getOrPut(r.int("user_id") ?: 0) { mutableListOf() } += urls
        return mapOf("success" to true, "image" to urls.first(), "images" to urls, "seed" to seed.toString(), "lora_used" to null)
    }

    /** Background hued by prompt and variant, the source fitted in, the mask's painted area tinted, the prompt written. */
    private fun draw(prompt: String, variant: Int, count: Int, w: Int, h: Int, source: BufferedImage?, mask: BufferedImage?): BufferedImage {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = ("$prompt#$variant".hashCode() and 0xFFFF) / 65536f
        g.color = Color.getHSBColor(hue, 0.45f, 0.85f)
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        var (x0, y0, bw, bh) = listOf(0, 0, w, h)
        if (source != null) {
            val scale = minOf((w - 32.0) / source.width, (h - 32.0) / source.height)
            bw = maxOf(1, (source.width * scale).toInt()); bh = maxOf(1, (source.height * scale).toInt())
            x0 = (w - bw) / 2; y0 = (h - bh) / 2
            g.drawImage(source, x0, y0, bw, bh, null)
        }
        if (mask != null) {
            val m = BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB)
            m.createGraphics().apply { drawImage(mask, 0, 0, bw, bh, null); dispose() }
            val tint = Color.getHSBColor(hue + 0.5f, 0.9f, 1f).rgb and 0xFEFEFE
            for (y in 0 until bh) for (x in 0 until bw) {
                val p = m.getRGB(x, y)
                if (p ushr 24 > 0 && maxOf(p shr 16 and 255, p shr 8 and 255, p and 255) > 32)
                    img.setRGB(x0 + x, y0 + y, ((img.getRGB(x0 + x, y0 + y) and 0xFEFEFE) + tint) ushr 1)
            }
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(12, minOf(w, h) / 18))
        val lines = mutableListOf("")
        for (word in (if (count > 1) "$prompt ($variant/$count)" else prompt).split(' ')) {
            val joined = if (lines.last().isEmpty()) word else lines.last() + " " + word
            if (lines.last().isEmpty() || g.fontMetrics.stringWidth(joined) <= w - 24) lines[lines.lastIndex] = joined else lines += word
        }
        val lh = g.fontMetrics.height
        lines.takeLast(6).forEachIndexed { i, line ->
            val y = h - 12 - g.fontMetrics.descent - (minOf(lines.size, 6) - 1 - i) * lh
            g.color = Color.BLACK; g.drawString(line, 13, y + 1)
            g.color = Color.WHITE; g.drawString(line, 12, y)
        }
        g.dispose()
        return img
    }

    private fun chat(r: Req): Any {
        val log = chats.getOrPut(r.int("user_id") ?: 0) { mutableListOf() }
        if (r.method == "GET") {
            if (r.str("clear_ai") != "1") return mapOf("success" to true, "messages" to log)
            log.clear()
            return mapOf("success" to true, "message" to "Historie smazána")
        }
        val last = r.json?.getAsJsonArray("messages")?.map { it.asJsonObject }?.lastOrNull { it["role"]?.asString == "user" }
            ?: return mapOf("success" to false, "message" to "Chybí zpráva")
        val text = last["content"]?.asString.orEmpty().trim()
        val image = r.str("image").takeIf { it.isNotEmpty() }
        val reply = buildString {
            append(if (text.isEmpty()) "Poslal(a) jste mi obrázek." else "Napsal(a) jste: „${text.take(200)}“.")
            if (image != null) append(picture(image)?.let { " Obrázek má ${it.width} × ${it.height} px." } ?: " Obrázek se nepodařilo přečíst.")
            append(" Jsem jen zkušební náhrada AI, odpovídám ozvěnou.")
        }
        val ts = stamp()
        log += mapOf("role" to "user", "content" to text, "ts" to ts)
        log += mapOf("role" to "assistant", "content" to reply, "ts" to ts)
        return mapOf("success" to true, "content" to reply)
    }

    val routes: Map<String, (Req) -> Any> = mapOf(
        "upravaobr/designs.php" to { _ -> designs },
        "upravaobr/index.php" to { r ->
            when {
                r.method == "POST" -> generate(r)
                r.str("action") == "get_history" -> mapOf("success" to true, "images" to history[r.int("user_id")].orEmpty().reversed())
                else -> mapOf("success" to false, "error" to "Neznámá akce")
            }
        },
        "ai_chat.php" to ::chat
    )
}
