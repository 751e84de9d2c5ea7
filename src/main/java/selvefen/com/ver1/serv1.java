/*
 * Runs a foreground Android service that records microphone audio, sends it as UDP datagrams to
 * the network's broadcast address, and plays datagrams it receives through an audio track.
 * Starting the service, directly or through the nested receiver, resolves the broadcast address,
 * opens the socket, prepares recorder and player, posts a notification and sets up a 500 ms timer.
 * The talk methods start or stop recording and switch that timer, whose tick reads a buffer and
 * sends it. Incoming packets arrive in _udp_packetarrived and are played only while _talking is
 * false. All state lives in static fields shared by every method, and _process_globals creates the
 * objects the others dereference, so it has to run first.
 */
package selvefen.com.ver1;

import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.audio.AudioStreamer;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.SocketWrapper;

import com.stevel05.audiotrack.AudioTracker;

import java.lang.reflect.Method;

import stevel05.audiorecord.AudioRecording;

public class serv1 extends  android.app.Service{
	/**
	 * Forwards any broadcast it receives to serv1 as a start request, so those starts go through
	 * the same handleStart path.
	 */
	public static class serv1_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			android.content.Intent in = new android.content.Intent(context, serv1.class);
			// The received intent is nested as an extra for handleStart to unwrap; a null intent
			// still starts the service, only without the extra.
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; _service_start reaches the ServiceHelper through
     * it, so that only works while an instance is alive.
     */
    static serv1 mostCurrent;
	public static BA processBA;
	public static AudioStreamer _audiostreamer = null;
	public static SocketWrapper.UDPSocket.UDPPacket _udppacket = null;
	public static SocketWrapper.UDPSocket _udpsocket = null;
	public static boolean _no_voice = false;
	public static int _samplerate = 0;
	public static int _recchannelconfig = 0;
	public static int _trackchannelconfig = 0;
	public static int _trackaudioformat = 0;
	public static int _audiosource = 0;
	public static int _playbackmode = 0;
	public static int _bitdepth = 0;
	public static int _sparecounter = 0;
	public static int _unusedflag = 0;
	public static int _recthreadbuffersize = 0;
	public static int _trackthreadbuffersize = 0;
	public static AudioRecording _audiorecord = null;
	public static AudioRecording _recorderspare = null;
	public static AudioTracker _audiotrack = null;
	public static boolean _voicereceived = false;
	public static boolean _senderoffbroadcastdone = false;
	public static anywheresoftware.b4a.objects.Timer _timer1 = null;
	public static br.com.yashar.GetBroadcast _broadcast = null;
	public static int _port = 0;
	public static String _last = "";
	public static String _broadcast_ip_add = "";
	/**
	 * Holds 8000 bytes at first; each read replaces it with the array ReadBytes returns, so the
	 * packet is re-initialized after every read to carry the new array.
	 */
	public static byte[] _voicedata = null;
	public static anywheresoftware.b4a.objects.Timer _timeplayback = null;
	public static anywheresoftware.b4a.objects.NotificationWrapper _notification1 = null;
	public static boolean _rec_stat = false;
	public static boolean _talking = false;
	public static byte[] _d = null;
	public static int _index = 0;
	public static anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager _pref_setting_manager = null;
	private ServiceHelper _service;
	public anywheresoftware.b4a.keywords.Common __c = null;
	public main _main = null;
	public networkset _networkset = null;
	public ourapps _ourapps = null;
	public channels _channels = null;
public static Class<?> getObject() {
		return serv1.class;
	}
@Override public void onCreate() {
    mostCurrent = this;
    // processBA is null only on the first create in the process; it is kept after onDestroy, so
    // later creates reuse it and its sub table.
    if (processBA == null) {
        processBA = new BA(this, null, null, "selvefen.com.ver1", "selvefen.com.ver1.serv1");
        try {
            // Failure of this reflective call is rethrown unchecked, so service creation aborts
            // rather than running without initialized globals.
            Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals")
                    .invoke(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Fills htSubs, which handleStart searches by name for service_start.
        processBA.loadHtSubs(getClass());
        ServiceHelper.init();
    }
    _service = new ServiceHelper(this);
    processBA.service = this;
    processBA.setActivityPaused(false);
    if (BA.isShellModeRuntimeCheck(processBA)) {
        processBA.raiseEvent2(null, true, "CREATE", true, "selvefen.com.ver1.serv1", processBA, _service);
    }
    BA.LogInfo("** Service (serv1) Create **");
    processBA.raiseEvent(null, "service_create");
}
@Override public void onStart(Intent intent, int startId) {
    handleStart(intent);
}
@Override public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
    handleStart(intent);
		// START_NOT_STICKY means the system does not recreate the service after killing it;
		// something must start it again.
		return android.app.Service.START_NOT_STICKY;
}
private void handleStart(Intent intent) {
    BA.LogInfo("** Service (serv1) Start **");
    // If no service_start sub is registered, the start request raises no event at all.
    Method startSub = processBA.htSubs.get("service_start");
    if (startSub != null) {
        // The sub's parameter count decides whether an IntentWrapper is passed; when the intent is
        // null the wrapper is passed empty.
        if (startSub.getParameterTypes().length > 0) {
            IntentWrapper wrapper = new IntentWrapper();
            if (intent != null) {
                // an intent forwarded by serv1_BR is wrapped in an extra
                if (intent.hasExtra("b4a_internal_intent")) {
                    wrapper.setObject(intent.getParcelableExtra("b4a_internal_intent"));
                } else {
                    wrapper.setObject(intent);
                }
            }
            processBA.raiseEvent(null, "service_start", wrapper);
        } else {
            processBA.raiseEvent(null, "service_start");
        }
    }
}
@Override public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound, only started.
    return null;
}
@Override public void onDestroy() {
    BA.LogInfo("** Service (serv1) Destroy **");
    processBA.raiseEvent(null, "service_destroy");
    processBA.service = null;
    mostCurrent = null;
    processBA.setActivityPaused(true);
}

/**
 * Reconfigures only the recorder and passes _trackaudioformat as its format, so it relies on
 * _initaudiorecordandtrack, called from _service_start, having set that field.
 */
public static String  _audio_mic_init() throws Exception{
// default audio source
_audiosource = 0;
_samplerate = 8000;
// mono input
_recchannelconfig = 16;
_playbackmode = 1;
_bitdepth = 16;
_recthreadbuffersize = _audiorecord.GetMinBufferSize(_samplerate,_recchannelconfig,_trackaudioformat);
anywheresoftware.b4a.keywords.Common.Log("arBufferSize = "+BA.NumberToString(_recthreadbuffersize));
_audiorecord.Initialize(processBA,_audiosource,_samplerate,_recchannelconfig,_trackaudioformat,_recthreadbuffersize);
anywheresoftware.b4a.keywords.Common.Log("AFTER AUDIORECORD ar.Initialize");
// A state of 1 is logged as success; any other state only goes unlogged, and no error is raised.
if (_audiorecord.GetState()==1) { 
anywheresoftware.b4a.keywords.Common.Log("Audiorecord SUCCEFULLY INITIALIZED");
 };
return "";
}
/**
 * Fixes shared parameters for 8000 Hz mono 16-bit PCM, sizes the recorder and player buffers to
 * the minimum each reports for them, then initializes both.
 */
public static String  _initaudiorecordandtrack() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("audioinit");
// default audio source
_audiosource = 0;
_samplerate = 8000;
// mono input
_recchannelconfig = 16;
// mono output
_trackchannelconfig = 4;
_playbackmode = 1;
// 16 bit PCM
_trackaudioformat = 2;
_bitdepth = 16;
_recthreadbuffersize = _audiorecord.GetMinBufferSize(_samplerate,_recchannelconfig,_trackaudioformat);
_trackthreadbuffersize = _audiotrack.GetMinBuffersize(_samplerate,_trackchannelconfig,_trackaudioformat);
anywheresoftware.b4a.keywords.Common.Log("arBufferSize = "+BA.NumberToString(_recthreadbuffersize));
anywheresoftware.b4a.keywords.Common.Log("atBufferSize = "+BA.NumberToString(_trackthreadbuffersize));
_audiorecord.Initialize(processBA,_audiosource,_samplerate,_recchannelconfig,_trackaudioformat,_recthreadbuffersize);
anywheresoftware.b4a.keywords.Common.Log("AFTER AUDIORECORD ar.Initialize");
if (_audiorecord.GetState()==1) { 
anywheresoftware.b4a.keywords.Common.Log("Audiorecord SUCCEFULLY INITIALIZED");
 };
// music stream, streaming mode
_audiotrack.Initialize(processBA,3,_samplerate,_trackchannelconfig,_trackaudioformat,_trackthreadbuffersize,_playbackmode);
// Setting the playback rate equal to the sample rate plays received audio at the speed it was
// recorded.
_audiotrack.SetPlaybackRate(_samplerate);
if (_audiotrack.GetState()==1) { 
anywheresoftware.b4a.keywords.Common.Log("AUDIOTRACK SUCCEFULLY INITIALIZED");
 }else {
anywheresoftware.b4a.keywords.Common.Log("AUDIOTRACK WAS NOT INITIALIZED");
 };
return "";
}
/**
 * Resets every global to a fresh object or zero. The 8000-byte voice buffer at 8000 Hz, 2 bytes
 * per mono sample, is 16000 bytes per second, so one buffer is about 0.5 s, matching the 500 ms
 * timer.
 */
public static String  _process_globals() throws Exception{
_audiostreamer = new AudioStreamer();
_udppacket = new SocketWrapper.UDPSocket.UDPPacket();
_udpsocket = new SocketWrapper.UDPSocket();
_no_voice = false;
_samplerate = 0;
_recchannelconfig = 0;
_trackchannelconfig = 0;
_trackaudioformat = 0;
_audiosource = 0;
_playbackmode = 0;
_bitdepth = 0;
_sparecounter = 0;
_unusedflag = 0;
_recthreadbuffersize = 0;
_trackthreadbuffersize = 0;
_audiorecord = new AudioRecording();
_recorderspare = new AudioRecording();
_audiotrack = new AudioTracker();
_voicereceived = false;
_senderoffbroadcastdone = false;
_timer1 = new anywheresoftware.b4a.objects.Timer();
_broadcast = new br.com.yashar.GetBroadcast();
_port = 0;
_last = "";
_broadcast_ip_add = "";
_voicedata = new byte[8000];
_timeplayback = new anywheresoftware.b4a.objects.Timer();
_notification1 = new anywheresoftware.b4a.objects.NotificationWrapper();
_rec_stat = false;
_talking = false;
_d = new byte[0];
_index = 0;
_pref_setting_manager = new anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager();
return "";
}
public static String  _rec_start() throws Exception{
return "";
}
public static String  _rec_stop() throws Exception{
return "";
}
public static String  _service_create() throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
// The timer is stopped before the recorder is released, so no tick reads from a released recorder.
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_audiorecord.release();
_udpsocket.Close();
return "";
}
/**
 * Order matters: the broadcast address must be known before _udp_init_2 builds the packet, and the
 * timer is only prepared here for the talk methods to switch on.
 */
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
_broadcast_ip_add = _broadcast.getBroadcast();
_udp_init_1();
_udp_init_2();
_initaudiorecordandtrack();
_notification1.Initialize();
_notification1.setIcon("icon");
_notification1.setAutoCancel(anywheresoftware.b4a.keywords.Common.True);
_notification1.SetInfo(processBA,"WalkieTalkie Wifi","","");
// Notification id 1 puts the service in the foreground; this dereferences mostCurrent, so it must
// run while an instance exists.
mostCurrent._service.StartForeground(1,_notification1.getObject());
_timer1.Initialize(processBA,"Timer1",500);
return "";
}
public static String  _start_recording() throws Exception{
_audiostreamer.StartRecording();
return "";
}
public static String  _stop_recording() throws Exception{
_audiostreamer.StopRecording();
return "";
}
/**
 * If StartRecording throws, the method returns early with _talking still false and the timer off,
 * so nothing is sent.
 */
public static String  _talk_down() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("inside talk_down");
_audio_mic_init();
try {
_audiorecord.StartRecording();
 } 
       catch (Exception e4) {
			processBA.setLastException(e4);
// not recording, so not talking
return "";
 };
// Setting _talking mutes playback of incoming packets in _udp_packetarrived while this device
// transmits.
_talking = anywheresoftware.b4a.keywords.Common.True;
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _talk_end() throws Exception{
_audiorecord.Stop();
_no_voice = anywheresoftware.b4a.keywords.Common.False;
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Unlike _talk_down, this neither reconfigures the recorder nor sets _talking, so received audio
 * keeps playing while sending.
 */
public static String  _talk_start() throws Exception{
_audiorecord.StartRecording();
_udp_init_1();
_no_voice = anywheresoftware.b4a.keywords.Common.True;
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Stop and release errors are recorded and ignored, so the socket reset, flag clear and timer stop
 * always happen; after release the next _talk_down re-initializes the recorder through
 * _audio_mic_init.
 */
public static String  _talk_up() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("---------------talk up");
try {
_audiorecord.Stop();
_audiorecord.release();
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);
 };
_udp_init_1();
_talking = anywheresoftware.b4a.keywords.Common.False;
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Runs every 500 ms while enabled: read audio, rebuild the packet around it, send. Send failures
 * are stored with setLastException, not rethrown, so ticking continues.
 */
public static String  _timer1_tick() throws Exception{
// The logged port comes from preferences, while the socket and packet both use the fixed port
// 2010.
anywheresoftware.b4a.keywords.Common.Log("-------------port no = "+_pref_setting_manager.GetString("port"));
// The size requested is the length of the array from the previous read.
_voicedata = _audiorecord.ReadBytes(0,_voicedata.length);
_udp_init_2();
anywheresoftware.b4a.keywords.Common.Log("timer click before  UDPSocket1.Send data length = "+BA.NumberToString(_voicedata.length));
try {
_udpsocket.Send(_udppacket);
 } 
       catch (Exception e5) {
			processBA.setLastException(e5);
 };
anywheresoftware.b4a.keywords.Common.Log(" after udp send data, timer sub");
return "";
}
public static String  _udp_init_1() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("inside udp_init_1");
anywheresoftware.b4a.keywords.Common.Log("----------udp_init_1 done-service process");
anywheresoftware.b4a.keywords.Common.Log("-------------port serv1= "+BA.NumberToString(_port));
try {
// Event name UDP routes arrivals to _udp_packetarrived; it listens on port 2010 with an 8000-byte
// receive buffer, and failures are recorded and swallowed.
_udpsocket.Initialize(processBA,"UDP",2010,8000);
 } 
       catch (Exception e18) {
			processBA.setLastException(e18);
 };
return "";
}
public static String  _udp_init_2() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("inside udp_init_2");
anywheresoftware.b4a.keywords.Common.Log("-------------port serv1= "+BA.NumberToString(_port));
// Addresses the current _voicedata to the broadcast address on port 2010, the port the socket
// listens on.
_udppacket.Initialize(_voicedata,_broadcast_ip_add,2010);
return "";
}
public static String  _udp_packetarrived(SocketWrapper.UDPSocket.UDPPacket _packet) throws Exception{
String _data = "";
// This local _d shadows the static _d, which stays untouched.
byte[] _d = null;
_voicereceived = anywheresoftware.b4a.keywords.Common.True;
anywheresoftware.b4a.keywords.Common.Log("packets arrived Service Module"+BA.NumberToString(_packet.getLength()));
// The UTF-8 decoded text is used only in a log line; playback uses the raw bytes.
_data = anywheresoftware.b4a.keywords.Common.BytesToString(_packet.getData(),_packet.getOffset(),_packet.getLength(),"UTF8");
_d = _packet.getData();
anywheresoftware.b4a.keywords.Common.Log("NO...CODEC AND VOICE PROCESSING");
// received audio is only played while this device is not transmitting
if (_talking==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.Log("CODEC AND VOICE PROCESSING");
// Each packet is played on its own: start, write the packet's bytes from its offset and length,
// then stop.
_audiotrack.Play();
anywheresoftware.b4a.keywords.Common.Log("3");
_audiotrack.WriteByte(_d,_packet.getOffset(),_packet.getLength());
anywheresoftware.b4a.keywords.Common.Log("4 data is"+_data);
_audiotrack.Stop();
 };
return "";
}
/**
 * Sends a single buffer once; unlike _timer1_tick, an exception from Send propagates to the
 * caller.
 */
public static String  _voice_process() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("inside voice_process");
anywheresoftware.b4a.keywords.Common.Log("sending voice");
anywheresoftware.b4a.keywords.Common.Log("before ar.StartRecording");
_audiorecord.StartRecording();
anywheresoftware.b4a.keywords.Common.Log("after ar.StartRecording");
_voicedata = _audiorecord.ReadBytes(0,_voicedata.length);
_udp_init_2();
anywheresoftware.b4a.keywords.Common.Log("voice process data length = "+BA.NumberToString(_voicedata.length));
_udpsocket.Send(_udppacket);
anywheresoftware.b4a.keywords.Common.Log("2");
return "";
}
}
