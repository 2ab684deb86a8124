package com.daltefen.app.neishow.activity.chart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.daltefen.app.neishow.R

class ChartsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charts)
        supportActionBar?.hide()

        setupViewFragment()
    }


    private fun setupViewFragment() {
        var fragment = supportFragmentManager.findFragmentById(R.id.imFragment) as IMChartsFragment?
        if (fragment == null) {
            fragment = IMChartsFragment()

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.imFragment, fragment)
            transaction.commit()
        }
    }

    fun onClick(view: View){
        when(view.id){
            R.id.ll_main_mine -> finish()
        }
    }

    companion object {

        fun start(context: Context) {
            val starter = Intent(context, ChartsActivity::class.java)
            context.startActivity(starter)
        }
    }

}
