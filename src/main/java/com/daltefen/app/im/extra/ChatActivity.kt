/*
 * Shows one peer's conversation through the IM server. The peer's code and name come from the
 * intent, and onResume reloads the whole list. A successful send clears the input box and reloads.
 * Both requests post to UserInfoExtra.url with the logged-in user's code and get their results on
 * the main thread through JsonCallback. messages holds the last loaded list, and row positions
 * index into it.
 */
package com.daltefen.app.im.extra

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.OkHttpProxy
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 1:1 chat between the logged-in IM user and one peer: the messages between them, and a box to send
 * more. Tapping the peer's name or a message calls UserExtraOperation.onAvatarClick with the sender's id.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Gson fills these fields by name from each JSON object; the defaults remain when a key is
     * absent.
     */
    class ChatMessage {
        var from = ""
        var to = ""
        var text = ""
        var time = ""
    }

    private lateinit var peer: String
    private lateinit var peerName: String
    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept in the same order as the adapter's rows, so a tap at position p finds its sender at
     * messages[p].
     */
    private var messages: List<ChatMessage> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_im_chat)
        // The peer code is required; starting the screen without it throws here.
        peer = intent.getStringExtra("userCode")!!
        // Without a name, the peer code is used as the title.
        peerName = intent.getStringExtra("userName") ?: peer
        val title = findViewById<TextView>(R.id.tv_chat_title)
        title.text = peerName
        // Nothing happens while the app has set no UserExtraOperation.
        title.setOnClickListener { UserInfoExtra.getInstance().operation?.onAvatarClick(peer) }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        listView = findViewById(R.id.lv_chat_messages)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            UserInfoExtra.getInstance().operation?.onAvatarClick(messages[position].from)
        }
        findViewById<TextView>(R.id.btn_chat_send).setOnClickListener { send() }
    }

    /**
     * Each resume reloads the full list from the server.
     */
    override fun onResume() {
        super.onResume()
        loadMessages()
    }

    private fun loadMessages() {
        // Nothing loads until the IM login has set userCode.
        val me = UserInfoExtra.getInstance().userCode ?: return
        val map = hashMapOf("userCode" to me, "peer" to peer)
        OkHttpProxy.post(UserInfoExtra.url("messages"), this, map, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The list is replaced as a whole; data must be a JSON array of message objects.
                messages = Gson().fromJson(data, object : TypeToken<List<ChatMessage>>() {}.type)
                adapter.clear()
                // Each row is the sender label, two spaces, the time, a line break and the text.
                // The peer's messages are labelled with peerName and the user's with "我".
                adapter.addAll(messages.map { (if (it.from == peer) peerName else "我") + "  " + it.time + "\n" + it.text })
                // Scrolls to the last row.
                listView.setSelection(adapter.count - 1)
            }
        })
    }

    private fun send() {
        val editText = findViewById<EditText>(R.id.et_chat_text)
        val text = editText.text.toString()
        // Blank or whitespace-only text is not sent and stays in the box.
        if (text.isBlank()) return
        val me = UserInfoExtra.getInstance().userCode
        if (me == null) {
            Toast.makeText(this, "聊天服务未登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The text is sent as typed, with its spaces.
        val map = hashMapOf("from" to me, "to" to peer, "text" to text)
        OkHttpProxy.post(UserInfoExtra.url("send"), this, map, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The box is cleared only on success, so a failed message stays there to send
                // again.
                editText.text.clear()
                loadMessages()
            }

            // Shows the server's message, or the generic network text when the request itself
            // failed.
            override fun onJsonFail(jsonBean: JSonResultBean) {
                Toast.makeText(this@ChatActivity, "发送失败：" + jsonBean.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        /**
         * userName becomes the title, and userCode is the peer whose messages are loaded.
         */
        fun start(context: Context, userCode: String, userName: String) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("userCode", userCode)
            intent.putExtra("userName", userName)
            // openUserChatWin may be given a plain (non-Activity) Context.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
