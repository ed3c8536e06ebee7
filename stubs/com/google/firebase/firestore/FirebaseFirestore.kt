// Stand-in for Firestore's client (not served by any registry here): only the members that
// FirestoreLocalConfig uses. It holds the settings it is given; it stores and syncs no documents.
package com.google.firebase.firestore

class FirebaseFirestore {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}
