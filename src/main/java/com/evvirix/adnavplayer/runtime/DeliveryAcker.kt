package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.util.Log
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.DeliveryAckPolicy
import com.evvirix.adnavplayer.data.storage.TokenStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Закрывает поставку серверу ack-ом: успех и провал — единый идемпотентный
 * контракт.
 *
 * Идемпотентность: один батч дважды не шлём — отправленные id помним
 * локально ([DeliveryAckPolicy]).
 * Транзиент (сеть/не финальный HTTP-код) — подавляем, повтор на следующей
 * проверке пакета; финал — помечаем и больше не беспокоим.
 */
class DeliveryAcker private constructor(context: Context) {

    /**
     * The singleton outlives any Activity, so only the application context is held.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed ack from cancelling the others running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes sends, so the read-modify-write of the stored id list in prefs never loses an id
     * written by a concurrent ack.
     */
    private val mutex = Mutex()

    private fun acked(): List<String> {
        val raw = prefs.getString(KEY_ACKED, null) ?: return emptyList()
        // Ids are stored comma-joined, so an id containing ',' would read back as several.
        // Splitting an empty string yields one blank item, which the filter drops.
        return raw.split(',').filter { it.isNotBlank() }
    }

    /** Fire-and-forget: гарантирует ack для [batchId] (с причиной [failureReason] при провале). */
    fun ensure(tokenStorage: TokenStorage, batchId: String?, failureReason: String? = null) {
        if (!DeliveryAckPolicy.shouldAck(batchId, acked())) return
        val id = batchId!!
        scope.launch {
            try {
                mutex.withLock {
                    send(tokenStorage, id, failureReason)
                }
            } catch (e: Exception) {
                // защитный барьер: исключение из send() не должно уронить корутину
                Log.w(TAG, "delivery-ack ${id.takeLast(8)} failed: ${e.message} — retry on next package check")
            }
        }
    }

    private suspend fun send(
        tokenStorage: TokenStorage,
        batchId: String,
        failureReason: String?,
    ) {
        // Two ensure calls for the same id can both pass the first check before either stores it.
        // Under the mutex, the second call sees the id the first one remembered.
        if (!DeliveryAckPolicy.shouldAck(batchId, acked())) return // повторная проверка под lock
        val token = tokenStorage.load()?.accessToken ?: return // нет токена — id не запоминаем
        val response = try {
            ApiClient.deviceApi.ackDelivery(
                "Bearer $token",
                DeliveryAckPolicy.request(batchId, failureReason),
            )
        } catch (e: Exception) {
            Log.w(TAG, "delivery-ack ${batchId.takeLast(8)}: network (${e.message}) — retry later")
            return // транзиент: id НЕ запоминаем — следующая проверка пакета повторит
        }
        val code = response.code()
        // Only the else branch returns early. 2xx, 403, 404 and final codes all fall through and
        // get the id remembered.
        when {
            code in 200..299 -> Log.i(TAG, "delivery-ack ${batchId.takeLast(8)} → ${if (failureReason == null) "acked" else "failed"}")
            // токен без гранта device:commands.ack — ретрай не починит
            code == 403 -> Log.w(TAG, "delivery-ack ${batchId.takeLast(8)}: 403 — token without device:commands.ack, skipped")
            code == 404 -> Log.i(TAG, "delivery-ack ${batchId.takeLast(8)}: 404 — already acked / superseded")
            DeliveryAckPolicy.isFinal(code) -> Log.w(TAG, "delivery-ack ${batchId.takeLast(8)}: HTTP $code — not retried")
            else -> {
                Log.w(TAG, "delivery-ack ${batchId.takeLast(8)}: HTTP $code — retry later")
                return // транзиент: не помечаем, повторится
            }
        }
        // финал — запоминаем, чтобы больше не беспокоить сервер
        prefs.edit()
            .putString(KEY_ACKED, DeliveryAckPolicy.remember(acked(), batchId).joinToString(","))
            .commit() // синхронная запись до выхода из корутины
    }

    companion object {
        private const val TAG = "DeliveryAck"
        private const val PREFS = "delivery_ack"
        private const val KEY_ACKED = "acked_batch_ids"

        @Volatile private var instance: DeliveryAcker? = null

        fun get(context: Context): DeliveryAcker =
            instance ?: synchronized(this) {
                instance ?: DeliveryAcker(context).also { instance = it }
            }
    }
}
