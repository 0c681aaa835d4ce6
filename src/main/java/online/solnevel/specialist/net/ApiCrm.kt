package online.solnevel.specialist.net

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import online.solnevel.specialist.net.Api.json
import online.solnevel.specialist.net.Api.raw

/**
 * CRM-часть кабинета специалиста (/api/crm): лицензия, финансы, контроль, карта пациента,
 * анализы, медзаписи, назначения препаратов, тренировки, база знаний. Same client, cookies and
 * errors as Api.
 */
object ApiCrm {
    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8")

    // === Лицензия ===
    // GET /api/crm/license
    suspend fun license(): LicenseInfo =
        json.decodeFromString(LicenseInfo.serializer(), raw("GET", "/api/crm/license"))

    // PUT /api/crm/license — любое сохранение снова ждёт проверки администратором.
    suspend fun saveLicense(fields: Map<String, String>): LicenseInfo {
        val body = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }.toString()
        return json.decodeFromString(LicenseInfo.serializer(), raw("PUT", "/api/crm/license", body))
    }

    // GET /api/crm/earnings
    suspend fun earnings(): Earnings =
        json.decodeFromString(Earnings.serializer(), raw("GET", "/api/crm/earnings"))

    // === Контроль ===
    // GET /api/crm/control — задачи по всем клиентам; GET /api/crm/clients/{cid}/control — по одному.
    suspend fun controlTasks(clientId: Int? = null): List<ControlTask> =
        json.decodeFromString(ListSerializer(ControlTask.serializer()),
            raw("GET", if (clientId == null) "/api/crm/control" else "/api/crm/clients/$clientId/control"))

    // POST /api/crm/clients/{cid}/control
    suspend fun createControl(clientId: Int, dueDate: String, taskType: String, title: String, comment: String): ControlTask {
        val body = buildJsonObject {
            put("due_date", dueDate); put("task_type", taskType); put("title", title); put("comment", comment)
        }.toString()
        return json.decodeFromString(ControlTask.serializer(),
            raw("POST", "/api/crm/clients/$clientId/control", body))
    }

    // POST /api/crm/control/{id}/done
    suspend fun doneControl(id: Int) {
        raw("POST", "/api/crm/control/$id/done")
    }

    // DELETE /api/crm/control/{id}
    suspend fun deleteControl(id: Int) {
        raw("DELETE", "/api/crm/control/$id")
    }

    // === Карта пациента ===
    suspend fun patientCard(clientId: Int): PatientCard =
        json.decodeFromString(PatientCard.serializer(), raw("GET", "/api/crm/clients/$clientId/card"))

    suspend fun careTeam(clientId: Int): List<CareMember> =
        json.decodeFromString(ListSerializer(CareMember.serializer()),
            raw("GET", "/api/crm/clients/$clientId/care-team"))

    // POST /api/crm/clients/{cid}/ids — ИДС подписано в клинике (дата); ответ — обновлённая карта.
    suspend fun signIds(clientId: Int, signedOn: String): PatientCard {
        val body = buildJsonObject { put("signed_on", signedOn) }.toString()
        return json.decodeFromString(PatientCard.serializer(),
            raw("POST", "/api/crm/clients/$clientId/ids", body))
    }

    suspend fun intake(clientId: Int): IntakeData =
        json.decodeFromString(IntakeData.serializer(), raw("GET", "/api/crm/clients/$clientId/intake"))

    // === Анализы ===
    suspend fun markers(): List<LabMarker> =
        json.decodeFromString(ListSerializer(LabMarker.serializer()), raw("GET", "/api/crm/lab-markers"))

    suspend fun labs(clientId: Int): List<LabPanel> =
        json.decodeFromString(ListSerializer(LabPanel.serializer()),
            raw("GET", "/api/crm/clients/$clientId/labs"))

    // POST /api/crm/clients/{cid}/labs {date, lab_name, results:[{marker_id, value, ref_low, ref_high}]}
    suspend fun addLabPanel(clientId: Int, date: String, labName: String, results: List<LabResult>): LabPanel {
        val body = buildJsonObject {
            put("date", date); put("lab_name", labName)
            putJsonArray("results") {
                results.forEach { r ->
                    addJsonObject {
                        put("marker_id", r.marker_id); put("value", r.value)
                        put("ref_low", r.ref_low); put("ref_high", r.ref_high)
                    }
                }
            }
        }.toString()
        return json.decodeFromString(LabPanel.serializer(), raw("POST", "/api/crm/clients/$clientId/labs", body))
    }

    suspend fun dynamics(clientId: Int, markerId: Int): List<DynPoint> =
        json.decodeFromString(ListSerializer(DynPoint.serializer()),
            raw("GET", "/api/crm/clients/$clientId/labs/dynamics?marker_id=$markerId"))

    // === Медзаписи ===
    suspend fun records(clientId: Int): List<MedicalRecord> =
        json.decodeFromString(ListSerializer(MedicalRecord.serializer()),
            raw("GET", "/api/crm/clients/$clientId/records"))

    suspend fun createMedicalRecord(body: CreateRecordBody): MedicalRecord =
        json.decodeFromString(MedicalRecord.serializer(),
            raw("POST", "/api/crm/clients/${body.client_id}/records",
                json.encodeToString(CreateRecordBody.serializer(), body)))

    suspend fun patchMedicalRecord(id: Int, body: PatchRecordBody): MedicalRecord =
        json.decodeFromString(MedicalRecord.serializer(),
            raw("PATCH", "/api/crm/records/$id", json.encodeToString(PatchRecordBody.serializer(), body)))

    // POST /api/crm/records/{id}/send — резюме клиенту, один раз на запись.
    suspend fun sendRecord(id: Int): MedicalRecord =
        json.decodeFromString(MedicalRecord.serializer(), raw("POST", "/api/crm/records/$id/send"))

    // POST /api/crm/records/{id}/to-knowledge — клиентская запись уходит в данные пациента для ИИ.
    suspend fun recordToKnowledge(id: Int) {
        raw("POST", "/api/crm/records/$id/to-knowledge")
    }

    // === Препараты ===
    suspend fun prescriptions(clientId: Int): List<Prescription> =
        json.decodeFromString(ListSerializer(Prescription.serializer()),
            raw("GET", "/api/crm/clients/$clientId/prescriptions"))

    suspend fun drugs(query: String): DrugCatalog =
        json.decodeFromString(DrugCatalog.serializer(), raw("GET", "/api/crm/drugs?q=${urlEncode(query)}"))

    // POST /api/crm/clients/{cid}/prescriptions; visibility "doctor" — только врачу, иначе "care_team".
    suspend fun prescribe(
        clientId: Int, drugName: String, dosage: String, regimen: String, startDate: String, endDate: String,
        comment: String, visibility: String, strongConfirmed: Boolean,
        basis: String, basisDate: String, basisPlace: String, basisNote: String,
    ): Prescription {
        val body = buildJsonObject {
            put("drug_name", drugName); put("dosage", dosage); put("regimen", regimen)
            put("start_date", startDate); put("end_date", endDate); put("comment", comment)
            put("visibility", visibility); put("strong_confirmed", strongConfirmed)
            put("basis", basis); put("basis_date", basisDate); put("basis_place", basisPlace); put("basis_note", basisNote)
        }.toString()
        return json.decodeFromString(Prescription.serializer(),
            raw("POST", "/api/crm/clients/$clientId/prescriptions", body))
    }

    // === Исследования, цикл, КБЖУ ===
    suspend fun imaging(clientId: Int): List<ImagingStudy> =
        json.decodeFromString(ListSerializer(ImagingStudy.serializer()),
            raw("GET", "/api/crm/clients/$clientId/imaging"))

    suspend fun cycle(clientId: Int): CycleData =
        json.decodeFromString(CycleData.serializer(), raw("GET", "/api/crm/clients/$clientId/cycle"))

    suspend fun macroOptions(): MacroOptions =
        json.decodeFromString(MacroOptions.serializer(), raw("GET", "/api/crm/macros/options"))

    suspend fun macros(clientId: Int, activity: String, goal: String): Macros =
        json.decodeFromString(Macros.serializer(),
            raw("GET", "/api/crm/clients/$clientId/macros?activity=${urlEncode(activity)}&goal=${urlEncode(goal)}"))

    // === Тренировки ===
    suspend fun workoutLog(clientId: Int): WorkoutLog =
        json.decodeFromString(WorkoutLog.serializer(), raw("GET", "/api/crm/clients/$clientId/workouts"))

    // PUT /api/crm/clients/{cid}/workouts/{date} {items}; пустой список удаляет день.
    suspend fun saveWorkoutDay(clientId: Int, date: String, items: List<WorkoutSet>) {
        val body = buildJsonObject {
            put("items", json.encodeToJsonElement(ListSerializer(WorkoutSet.serializer()), items))
        }.toString()
        raw("PUT", "/api/crm/clients/$clientId/workouts/$date", body)
    }

    suspend fun foodSearch(query: String): List<FoodProduct> =
        json.decodeFromString(ListSerializer(FoodProduct.serializer()),
            raw("GET", "/api/crm/food-search?q=${urlEncode(query)}"))

    // GET /api/crm/personal-training?month=YYYY-MM
    suspend fun personalTraining(month: String): List<Appointment> =
        json.decodeFromString(ListSerializer(Appointment.serializer()),
            raw("GET", "/api/crm/personal-training?month=${urlEncode(month)}"))

    // POST /api/crm/personal-training — одно занятие на date или по дням недели (1 = пн) в месяце.
    suspend fun addPersonalTraining(
        clientId: Int, month: String, date: String?, weekdays: List<Int>, startTime: String, endTime: String,
    ): TrainingSaved {
        val body = buildJsonObject {
            put("client_id", clientId); put("month", month); put("date", date)
            putJsonArray("weekdays") { weekdays.forEach { add(it) } }
            put("start_time", startTime); put("end_time", endTime)
        }.toString()
        return json.decodeFromString(TrainingSaved.serializer(), raw("POST", "/api/crm/personal-training", body))
    }

    // === База знаний ===
    suspend fun kb(query: String): KbList =
        json.decodeFromString(KbList.serializer(), raw("GET", "/api/crm/kb?q=${urlEncode(query)}"))

    suspend fun kbArticle(id: Int): KbArticle =
        json.decodeFromString(KbArticle.serializer(), raw("GET", "/api/crm/kb/$id"))
}
