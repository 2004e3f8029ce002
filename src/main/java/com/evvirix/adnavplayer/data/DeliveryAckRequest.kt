/*
 * Request body for DeviceApi.ackDelivery, built by DeliveryAckPolicy.request.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * failureReason stays null for an acked outcome.
 */
data class DeliveryAckRequest(
    @SerializedName("delivery_batch_id") val deliveryBatchId: String,
    @SerializedName("acked_status") val ackedStatus: String,
    @SerializedName("failure_reason") val failureReason: String? = null,
)
