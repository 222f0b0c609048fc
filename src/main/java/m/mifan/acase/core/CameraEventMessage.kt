/*
 * Reads text event messages from a camera over a TCP socket and passes each received chunk to a
 * listener on the main thread. connectTo moves the blocking connect-and-read loop onto the IO
 * dispatcher and suspends until the stream ends, a read fails or the working flag is cleared;
 * clean then closes the stream. disconnect drops the listener before closing, so chunks read
 * afterwards are not delivered.
 */
package m.mifan.acase.core

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CameraEventMessage(
    private val ip:String,
    private val port:Int,
    private var eventMessage: EventMessage?) {
    private var socket: Socket? = null
    private var inStream: InputStream? = null
    @Volatile
    private var working = true
    private suspend fun connect(){
        try {
            val socket = Socket()
            println("CameraEventMessage:connect")
            // Gives up if the connection is not made within five seconds.
            socket.connect(InetSocketAddress(ip,port),5000)
            val inputStream = socket.getInputStream()
            inStream = inputStream
            // Each read takes at most 500 bytes, so one message can arrive split across several
            // callbacks.
            val bytes = ByteArray(500)
            println("CameraEventMessage:read")
            try {
                while (working){
                    val len = inputStream.read(bytes)
                    if(len == -1){
                        working = false
                        break
                    }
                    process(bytes,len)
                }
                this.socket = socket
            }catch (e:Exception){
                e.printStackTrace()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }finally {
            clean()
        }
    }
    private suspend fun process(byteArray: ByteArray,size:Int){
        val data = String(byteArray,0,size)
        println("CameraEventMessage:process=$data")
        withContext(Dispatchers.Main){
            eventMessage?.onEventMessage(data)
        }
    }
    private fun clean(){
        println("CameraEventMessage:clean")
        try {
            inStream?.close()
            socket?.close()
            inStream = null
            socket = null
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    suspend fun connectTo() {
        withContext(Dispatchers.IO){
            connect()
        }
    }
    fun disconnect(){
        // Closing the stream from here makes a blocked read throw, which ends the loop in connect.
        working = false
        eventMessage = null
        clean()
    }
    interface EventMessage{
        fun onEventMessage(data:String)
    }
}
