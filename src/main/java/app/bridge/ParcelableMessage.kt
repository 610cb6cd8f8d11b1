/*
 * Wraps a Bundle as a Parcelable. writeToParcel stores only the bundle, and CREATOR reads it back
 * with this class's own class loader.
 */
package app.bridge

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/** A remote message, held as its Bundle. */
class ParcelableMessage(@JvmField val bundle: Bundle) : Parcelable {
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(bundle)

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ParcelableMessage> {
      // The !! makes a parcel that holds no bundle fail here, instead of building a message
      // without one.
      override fun createFromParcel(source: Parcel) = ParcelableMessage(source.readBundle(ParcelableMessage::class.java.classLoader)!!)

      override fun newArray(size: Int) = arrayOfNulls<ParcelableMessage>(size)
    }
  }
}
