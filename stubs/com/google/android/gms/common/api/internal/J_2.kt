// Stand-in for the Play services logger: holds its tag.
package com.google.android.gms.common.api.internal

class J_2(@JvmField val b: String)
