/*
 * Holds one property listing as a flat record of strings and numbers, and converts between that
 * record and the MLSListing model in both directions. Two fields change shape on the way. Status
 * is kept as the enum constant's name. Key features are joined into one string with "||" and split
 * back apart when read.
 */
package com.example.data.local

import com.example.model.ListingStatus
import com.example.model.MLSListing

/**
 * Every field is required and non-null. Equality and copy come from the data class, so they
 * compare or copy all of these fields.
 */
data class ListingEntity(
    val mlsId: String,
    val address: String,
    val city: String,
    val state: String,
    val zipCode: String,
    val listPrice: Double,
    val originalPrice: Double,
    val beds: Int,
    val baths: Double,
    val sqft: Int,
    val lotSizeSqft: Int,
    val propertyType: String,
    val status: String,
    val daysOnMarket: Int,
    val listingAgent: String,
    val listingOffice: String,
    val photoUrl: String,
    val hoaMonthly: Double,
    val propertyTaxYearly: Double,
    val schoolRating: Int,
    val keyFeaturesJoined: String,
    val description: String
) {
    fun toModel(): MLSListing {
        // ListingStatus.valueOf matches the exact, case-sensitive constant name. Any other text,
        // such as "active" or "", throws and is caught, so it becomes ACTIVE. A blank
        // keyFeaturesJoined gives an empty list, because splitting "" would give [""]. Otherwise
        // "Pool||Garage" becomes ["Pool", "Garage"].
        return MLSListing(
            mlsId = mlsId,
            address = address,
            city = city,
            state = state,
            zipCode = zipCode,
            listPrice = listPrice,
            originalPrice = originalPrice,
            beds = beds,
            baths = baths,
            sqft = sqft,
            lotSizeSqft = lotSizeSqft,
            propertyType = propertyType,
            status = try { ListingStatus.valueOf(status) } catch (e: Exception) { ListingStatus.ACTIVE },
            daysOnMarket = daysOnMarket,
            listingAgent = listingAgent,
            listingOffice = listingOffice,
            photoUrl = photoUrl,
            hoaMonthly = hoaMonthly,
            propertyTaxYearly = propertyTaxYearly,
            schoolRating = schoolRating,
            keyFeatures = if (keyFeaturesJoined.isBlank()) emptyList() else keyFeaturesJoined.split("||"),
            description = description
        )
    }

    companion object {
        /**
         * Writes status.name so that toModel's valueOf can read it back. An empty keyFeatures list
         * joins to "", which toModel turns back into an empty list. The list ["Pool", "Garage"] is
         * stored as "Pool||Garage".
         */
        fun fromModel(model: MLSListing): ListingEntity {
            return ListingEntity(
                mlsId = model.mlsId,
                address = model.address,
                city = model.city,
                state = model.state,
                zipCode = model.zipCode,
                listPrice = model.listPrice,
                originalPrice = model.originalPrice,
                beds = model.beds,
                baths = model.baths,
                sqft = model.sqft,
                lotSizeSqft = model.lotSizeSqft,
                propertyType = model.propertyType,
                status = model.status.name,
                daysOnMarket = model.daysOnMarket,
                listingAgent = model.listingAgent,
                listingOffice = model.listingOffice,
                photoUrl = model.photoUrl,
                hoaMonthly = model.hoaMonthly,
                propertyTaxYearly = model.propertyTaxYearly,
                schoolRating = model.schoolRating,
                keyFeaturesJoined = model.keyFeatures.joinToString("||"),
                description = model.description
            )
        }
    }
}
