/*
 * Gathers audio from the media store, then from the Music folder, into mMedias before the list is
 * built. Each file shows its name and formatted size. A path already listed is skipped, so a file
 * that is both indexed and in the folder appears once, in its media-store place. The caller must
 * check for RESULT_CODE to read the choice.
 */
package com.daltefen.app.mediapicker

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.daltefen.app.mediapicker.entity.Media
import com.daltefen.app.neishow.R

import java.io.File

/**
 * Lists the audio files on the device no larger than the "max_select_size" extra. A tap returns
 * RESULT_CODE with the tapped file as a one-item "select_result" list.
 */
class PickerAudioActivity : AppCompatActivity() {
    /**
     * Backs the adapter directly and is filled once in onCreate, before the adapter exists.
     */
    private val mMedias = ArrayList<Media>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker_audio)
        // Without the extra, files of any size are listed.
        loadAudios(intent.getLongExtra("max_select_size", Long.MAX_VALUE))
        val listView = findViewById<ListView>(R.id.lv_audio)
        listView.emptyView = findViewById(R.id.tv_empty)
        // text1 is handed to ArrayAdapter, which fills it with toString(); getView then overwrites
        // it and fills text2.
        listView.adapter = object : ArrayAdapter<Media>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mMedias) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = mMedias[position].name
                // Shows the byte count as a readable size such as KB or MB.
                view.findViewById<TextView>(android.R.id.text2).text = Formatter.formatFileSize(context, mMedias[position].size)
                return view
            }
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val data = Intent()
            data.putParcelableArrayListExtra("select_result", arrayListOf(mMedias[position]))
            // RESULT_CODE is returned instead of RESULT_OK.
            setResult(RESULT_CODE, data)
            finish()
        }
    }

    /**
     * The audio the media store knows, then the files in the Music folder.
     */
    private fun loadAudios(maxSize: Long) {
        // Newest first by date added. If the query returns null, this step is skipped.
        contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE),
                null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                // Rows without a path are skipped. A missing display name falls back to the file
                // name.
                val path = it.getString(0) ?: continue
                addAudio(path, it.getString(1) ?: File(path).name, it.getLong(2), maxSize)
            }
        }
        // walkTopDown also enters subfolders, and extensions are compared in lowercase, so "MP3"
        // matches.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).walkTopDown()
                .filter { it.isFile && it.extension.lowercase() in AUDIO_TYPES }
                .forEach { addAudio(it.path, it.name, it.length(), maxSize) }
    }

    private fun addAudio(path: String, name: String, size: Long, maxSize: Long) {
        // Each add scans the list, so a path already taken from the media store is not added
        // twice.
        if (size <= maxSize && mMedias.none { it.path == path }) {
            mMedias.add(Media(path, name, size))
        }
    }

    companion object {
        const val RESULT_CODE = 19901026
        private val AUDIO_TYPES = setOf("mp3", "m4a", "aac", "wav")
    }
}
