/*
 * Response body of DeviceApi.ackDelivery, in which every field is nullable.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class DeliveryAckResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("delivery_status") val deliveryStatus: String?,
    @SerializedName("acked_at") val ackedAt: String?,
)
