/*
 * Gives page scripts a key-value store made of private files in the app's internal storage, one
 * file per name. setItem overwrites a file, and getItem reads it whole. removeItem truncates the
 * file to empty rather than deleting it, which getItem then reports as null.
 */
package org.calnotia.storage

import android.content.Context
import android.webkit.JavascriptInterface

class StorageInterface(context: Context) {
    var mContext:Context = context

    @JavascriptInterface
    fun setItem(name:String, data: String){
        // openFileOutput throws if the name contains a path separator.
        mContext.openFileOutput(name, Context.MODE_PRIVATE).use{
            // toByteArray and readText both default to UTF-8, so text round-trips unchanged.
            it.write(data.toByteArray())
        }
    }
    @JavascriptInterface
    fun getItem(name: String): String? {
        if (fileExists(mContext, name)) {
            // The whole file is returned. An empty file gives null.
            return mContext.openFileInput(name).bufferedReader().use { it.readText() }.ifEmpty { null }
        }
        return null;
    }
    @JavascriptInterface
    fun removeItem(name:String){
        mContext.openFileOutput(name, Context.MODE_PRIVATE).use{
            it.write("".toByteArray())
        }
    }
    /**
     * getFileStreamPath resolves the name inside the app's files directory.
     */
    private fun fileExists(context: Context, filename: String): Boolean{
        val file = context.getFileStreamPath(filename)
        return if(file == null || !file.exists()) {
            false
        } else true


    }
}
