package online.solnevel.specialist.net

/**
 * Флаги возможностей приложения, которые задаёт сервер. Дефолт true действует, пока значение
 * не выставлено.
 */
object AppFeatures {
    /**
     * Volatile, so a value set on one thread is seen by readers on others.
     */
    @Volatile
    var serverVideo: Boolean = true

    val video: Boolean get() = serverVideo
}
