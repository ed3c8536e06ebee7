package com.example.model

/**
 * Status is computed only when the object is built, and a sent flag outranks a schedule. A copy()
 * that changes isSent or scheduledTimeMs keeps the old status unless status is passed too, e.g.
 * copy(isSent = true) on a draft stays DRAFT.
 */
data class EmailCampaign(
    val id: String,
    val leadId: String,
    val leadName: String,
    val leadEmail: String,
    val trigger: CampaignTrigger,
    val tone: EmailTone,
    val subject: String,
    val body: String,
    val isSent: Boolean = false,
    val sentAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val relatedMlsId: String? = null,
    val relatedAddress: String? = null,
    val relatedValue: Double? = null,
    val scheduledTimeMs: Long? = null,
    val recommendedSendTime: String? = null,
    val status: CampaignStatus = if (isSent) CampaignStatus.SENT else if (scheduledTimeMs != null) CampaignStatus.SCHEDULED else CampaignStatus.DRAFT,
    val templateId: String? = null,
    val recipientCount: Int = 1
)
