package online.solnevel.specialist.net

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps okhttp cookies in SharedPreferences so they are available again after a restart.
 */
class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {

    private val cache: MutableList<Cookie> = mutableListOf()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) {
            // replace any cookie with the same name and domain
            cache.removeAll { it.name == c.name && it.domain == c.domain }
            cache.add(c)
        }
        persist(url)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Prefs are read only while the cache is empty, so a restart reloads cookies on the first
        // request.
        if (cache.isEmpty()) restore(url)
        val now = System.currentTimeMillis()
        // Expired cookies are skipped here but remain stored.
        return cache.filter { it.expiresAt > now && it.matches(url) }
    }

    private fun persist(url: HttpUrl) {
        val set = cache.map { c ->
            c.toString()
        }.toSet()
        prefs.edit().putStringSet(KEY, set).apply()
    }

    private fun restore(url: HttpUrl) {
        val set = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        cache.clear()
        for (s in set) {
            // Strings are reparsed against this request's url; any Cookie.parse rejects for it are
            // dropped.
            Cookie.parse(url, s)?.let { cache.add(it) }
        }
    }

    /** Builds a Cookie header value from the cookies that match the given url. */
    fun cookieHeaderFor(url: HttpUrl): String =
        loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }

    @Synchronized
    fun clear() {
        cache.clear()
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val KEY = "cookies"
    }
}
