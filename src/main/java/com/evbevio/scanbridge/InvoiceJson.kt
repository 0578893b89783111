/*
 * Converts an InvoiceAnalysis to and from a schema version 1 JSON object, so that encode's output
 * can be fed back into decode. Fields become an object keyed by field name, while items and other
 * details become arrays of objects. Warnings and raw pages are stored as plain string arrays. The
 * engine tag is written on encode but never read back.
 */
package com.evbevio.scanbridge

import org.json.JSONArray
import org.json.JSONObject

object InvoiceJson {
    fun encode(analysis: InvoiceAnalysis): JSONObject {
        val fields = JSONObject()
        analysis.fields.forEach { (key, field) ->
            fields.put(key, JSONObject().put("value", field.value).put("page", field.page ?: JSONObject.NULL).put("evidence", field.evidence).put("needs_review", field.needsReview).put("corrected", field.corrected))
        }
        val items = JSONArray()
        analysis.items.forEach { item ->
            items.put(JSONObject().put("page", item.page).put("cells", JSONObject(item.cells)).put("evidence", item.evidence).put("needs_review", item.needsReview).put("corrected", item.corrected))
        }
        val details = JSONArray()
        analysis.details.forEach { detail -> details.put(JSONObject().put("label", detail.label).put("value", detail.value).put("page", detail.page)) }
        return JSONObject()
            .put("schema_version", 1)
            .put("engine", "offline-layout-rules-v1")
            .put("detected_type", analysis.kind)
            .put("reviewed", analysis.reviewed)
            .put("fields", fields)
            .put("items", items)
            .put("other_details", details)
            .put("warnings", JSONArray(analysis.warnings))
            .put("raw_pages", JSONArray(analysis.rawPages))
    }

    fun decode(obj: JSONObject): InvoiceAnalysis {
        // Any other version, including a missing key, throws rather than decoding a shape this
        // code does not know.
        require(obj.getInt("schema_version") == 1)
        val fieldObject = obj.getJSONObject("fields")
        val fields = linkedMapOf<String, InvoiceField>()
        // A field with no needs_review flag is treated as needing review, while a missing
        // corrected flag reads as false.
        fieldObject.keys().asSequence().forEach { key -> fields[key] = fieldObject.getJSONObject(key).let { InvoiceField(it.getString("value"), if (it.isNull("page")) null else it.getInt("page"), it.optString("evidence"), it.optBoolean("needs_review", true), it.optBoolean("corrected")) } }
        val itemArray = obj.getJSONArray("items")
        val detailArray = obj.getJSONArray("other_details")
        return InvoiceAnalysis(
            obj.getString("detected_type"),
            fields,
            (0 until itemArray.length()).map { index -> itemArray.getJSONObject(index).let { InvoiceItem(it.getInt("page"), it.getJSONObject("cells").keys().asSequence().associateWith { key -> it.getJSONObject("cells").getString(key) }, it.getString("evidence"), it.optBoolean("needs_review", true), it.optBoolean("corrected")) } },
            (0 until detailArray.length()).map { index -> detailArray.getJSONObject(index).let { InvoiceDetail(it.getString("label"), it.getString("value"), it.getInt("page")) } },
            obj.getJSONArray("warnings").strings(),
            obj.getJSONArray("raw_pages").strings(),
            obj.optBoolean("reviewed"),
        )
    }

    /**
     * Reads every element in index order with getString.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
}
