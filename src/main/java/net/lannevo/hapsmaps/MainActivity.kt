/*
 * Hosts the main screen by inflating its view binding and putting a new MainFragment into the
 * container.
 */
package net.lannevo.hapsmaps

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.lannevo.hapsmaps.databinding.MainActivityBinding
import net.lannevo.hapsmaps.ui.main.MainFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only on a first start: when restored, the fragment manager brings the old MainFragment
        // back itself. commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()
        }
    }
}
