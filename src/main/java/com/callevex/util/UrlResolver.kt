/*
 * Follows HTTP redirects for a URL by hand and emits the final address as a single item, or an
 * error. Each subscription opens new connections on the thread that subscribes, so the caller's
 * scheduler decides where the network I/O runs.
 */
package com.callevex.util

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import android.text.TextUtils

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class UrlResolver {
    companion object {

        /**
         * 解析url的真实地址，因为有可能存在跳转的情况。
         * @return 返回一个字符串类型的Observable
         */
        fun resolveRedirect(url: String): Observable<String> {
            return Observable.create(RedirectSubscriber(url))
        }

        private class RedirectSubscriber(private val url: String) : ObservableOnSubscribe<String> {
            override fun subscribe(emitter: ObservableEmitter<String>) {

                try {
                    var index = 0
                    var conn: URLConnection
                    var nextUrl = url
                    var redirect: Boolean
                    // The loop makes at most three connections. For example, with A redirecting to
                    // B, B to C and C to D, it stops after the third connection and emits D, which
                    // is never opened.
                    do {
                        index++
                        conn = URL(nextUrl).openConnection()
                        conn.let {
                            // Connect and read each wait up to 4 seconds. A timeout throws and
                            // ends in onError.
                            it.connectTimeout = 4 * 1000
                            it.readTimeout = 4 * 1000
                            it.connect()
                            // An empty Location header stops the loop but leaves nextUrl
                            // unchanged. A missing header takes the branch below instead.
                            var locationUrl = it.getHeaderField("Location")
                            redirect = !TextUtils.isEmpty(locationUrl)
                            if (locationUrl == null) {
                                // no redirect header: take the URL the connection finally ended on
                                locationUrl = conn.url.toString()
                                if (!TextUtils.isEmpty(locationUrl)) {
                                    nextUrl = locationUrl
                                }
                                (it as? HttpURLConnection)?.disconnect()
                                return@let
                            }

                            if (!redirect) {
                                return@let
                            }

                            (it as HttpURLConnection).disconnect()
                            nextUrl = locationUrl
                        }

                    } while (index != 3 && redirect)

                    emitter.onNext(nextUrl)
                    emitter.onComplete()
                } catch (e: Throwable) {
                    // Once the subscriber has disposed, the error is dropped because nothing is
                    // listening.
                    if (emitter.isDisposed) return
                    e.printStackTrace()
                    emitter.onError(e)
                }
            }
        }
    }
}
