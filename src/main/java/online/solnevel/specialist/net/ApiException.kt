package online.solnevel.specialist.net

/**
 * Ответ сервера не 2xx: code — HTTP-статус, message — текст detail или «Ошибка сервера (code)».
 */
class ApiException(val code: Int, message: String) : Exception(message)
