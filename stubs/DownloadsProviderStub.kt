// Stand-in for the phone's MediaStore Downloads collection (authority "media"), which Robolectric's
// content resolver does not keep: an insert names a file, and openOutputStream writes its bytes
// under that display name in the Downloads folder, where they can be read back.
package com.mivitia.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric

class DownloadsProviderStub : ContentProvider() {
    private val names = ConcurrentHashMap<Long, String>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = names.size + 1L
        names[id] = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download-$id"
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = names[ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file(name).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        fun file(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
        fun install() { Robolectric.setupContentProvider(DownloadsProviderStub::class.java, MediaStore.AUTHORITY) }
    }
}
