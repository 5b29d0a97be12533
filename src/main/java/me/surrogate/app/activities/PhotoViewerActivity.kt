/*
 * Shows one image full-screen, loaded with Picasso from the URL in the "url" extra. After a
 * successful load the image fades in and the progress spinner fades out over 300 ms; on error
 * nothing changes, so the spinner stays visible. The close icon finishes the activity.
 */
package me.surrogate.app.activities

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import me.surrogate.app.R

class PhotoViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)

        findViewById<ImageView>(R.id.imageViewClosePhotoViewer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // Loading is asynchronous; the callback runs once Picasso has set the image or failed.
        Picasso.get()
                .load(Uri.parse(intent.getStringExtra("url")))
                .into(findViewById<ImageView>(R.id.imageViewPhotoViewer), object : Callback {
                    override fun onSuccess() {
                        findViewById<ImageView>(R.id.imageViewPhotoViewer).animate().setDuration(300).alpha(1.0f).start()
                        findViewById<ProgressBar>(R.id.progressLoadingImage).animate().setDuration(300).alpha(0.0f).start()
                    }
                    override fun onError(e: Exception) {

                    }
                })

    }


}
