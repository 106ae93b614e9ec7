/*
 * Records short team voice notes from the microphone into cache files, uploads them to the room's
 * voice endpoint and downloads and plays teammates' notes inside a dialog. state() takes each
 * server snapshot, tracks which note ids it has seen for the current game, round and team, counts
 * unread notes and resets everything when that key changes. A recording goes from beginRecording
 * through the recordTick timer to finishRecording, which hands the file to sendPending. If an
 * upload fails, the file stays pending and the same button retries it. Network work runs on
 * activity.network and posts results to activity.ui, where epoch, round and playGeneration checks
 * drop stale results.
 */
package app.weldarix.game;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceUi {
    /**
     * Request code passed to requestPermissions when beginRecording asks for RECORD_AUDIO.
     */
    static final int MICROPHONE = 701;
    final ArenaActivity activity;
    AlertDialog dialog; LinearLayout notes; TextView status; Button record, badge;
    MediaRecorder recorder; File recorded, pending, playing; MediaPlayer player;
    /**
     * recordRound is captured when recording starts and sent with the note. playGeneration grows
     * on every stopPlayback so callbacks from older plays can tell they are outdated. noteScope
     * holds the "id:round:team" key of the last snapshot.
     */
    long started, pendingDuration; boolean recording=false,pendingPermission=false,sending=false; int recordRound,playGeneration=0,unread=0; String noteScope="";
    /**
     * pendingId is generated once per finished recording and reused on every retry of that note.
     */
    final Set<String> seenNotes = new HashSet<>(); String pendingId="";
    VoiceUi(ArenaActivity owner){activity=owner;}
    /**
     * No button is added in ROYALE mode or without a "me" object and a session. An unread count of
     * 3 gives the label suffix " · 3".
     */
    void addButton(){if(activity.snapshot!=null&&activity.snapshot.optString("mode").equals("ROYALE"))return;if(activity.snapshot==null||activity.snapshot.optJSONObject("me")==null||activity.session.isEmpty())return;badge=activity.button(activity.tr(R.string.ui_voz_de_equipo_0d285)+(unread>0?" · "+unread:""),ArenaActivity.PANEL,this::show);}
    /**
     * Deletes the unsent pending file too, so a note that was never confirmed is lost when the
     * round changes.
     */
    void roundChanged(){if(pending!=null)pending.delete();pending=null;pendingId="";sending=false;pendingPermission=false;cancelRecording();stopPlayback();if(dialog!=null)dialog.dismiss();seenNotes.clear();noteScope="";unread=0;}
    /**
     * For id "g7", round 2 and team "red" the scope is "g7:2:red". Notes in the first snapshot of
     * a scope are marked seen without counting. Only ids that appear later and have another sender
     * raise unread, and a duplicate id fails seenNotes.add, so it counts at most once.
     */
    void state(JSONObject s){JSONObject me=s.optJSONObject("me");if(me==null)return;String scope=s.optString("id")+":"+s.optInt("round",1)+":"+me.optString("team");JSONArray list=s.optJSONArray("voiceNotes");if(list==null)list=new JSONArray();boolean first=!scope.equals(noteScope);if(first&&!noteScope.isEmpty())roundChanged();if(first){noteScope=scope;seenNotes.clear();unread=0;}boolean arrived=false;for(int i=0;i<list.length();i++){JSONObject n=list.optJSONObject(i);if(n!=null&&seenNotes.add(n.optString("id"))&&!first&&!n.optString("sender").equals(me.optString("id"))){unread++;arrived=true;}}
        // The sound and vibration alert plays only while the activity is in the foreground.
        if(arrived&&activity.foreground){if(activity.sound)activity.fx.play("VOICE");activity.fx.vibrate(80);}
        // With the dialog open, notes count as read at once and the list is rebuilt.
        if(badge!=null)badge.setText(activity.tr(R.string.ui_voz_de_equipo_0d285)+(unread>0?" · "+unread:""));if(dialog!=null&&dialog.isShowing()){unread=0;renderNotes();}}
    void show(){
        if(activity.snapshot==null||activity.snapshot.optJSONObject("me")==null)return;unread=0;
        LinearLayout panel=activity.column();panel.setPadding(activity.dp(18),activity.dp(10),activity.dp(18),activity.dp(12));
        status=activity.text(activity.tr(R.string.ui_notas_de_hasta_15_segundos_solo_las_recibe_tu_fc423),14,ArenaActivity.MUTED);panel.addView(status);
        // If a failed send is still pending, the button label offers a retry instead of a new
        // recording.
        record=new Button(activity);record.setText(sending&&pending!=null?activity.tr(R.string.ui_reintentar_nota_pendiente_e2250):activity.tr(R.string.ui_grabar_nota_de_voz_85e88));record.setAllCaps(false);
        // The click retries a pending send first, otherwise stops and sends a running recording,
        // otherwise starts a new one.
        panel.addView(record,new LinearLayout.LayoutParams(-1,activity.dp(52)));record.setOnClickListener(v->{if(sending)sendPending();else if(recording)finishRecording();else beginRecording();});
        // The list height is 32% of the screen height in dp, clamped to 120–250 dp. An 800 dp
        // screen gives 256, so the height is capped at 250.
        notes=activity.column();ScrollView scroll=new ScrollView(activity);scroll.addView(notes);panel.addView(scroll,new LinearLayout.LayoutParams(-1,activity.dp(Math.max(120,Math.min(250,(int)(activity.getResources().getDisplayMetrics().heightPixels/activity.getResources().getDisplayMetrics().density*0.32f))))));
        String team=activity.snapshot.optJSONObject("me").optString("teamName",activity.tr(R.string.ui_equipo_f1a86));
        dialog=new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_voz_e0c01)+team).setView(panel).setNegativeButton(activity.tr(R.string.ui_cerrar_4b081),null).create();
        // Dismissing cancels recording and playback but keeps the pending note, so it can be
        // retried when the dialog reopens.
        dialog.setOnDismissListener(d->{pendingPermission=false;cancelRecording();stopPlayback();});dialog.show();renderNotes();
    }
    /**
     * Notes are listed newest first, in reverse array order. The duration is rounded up to whole
     * seconds with a minimum of 1: 1200 ms shows as 2 s and 0 ms as 1 s.
     */
    void renderNotes(){if(notes==null||activity.snapshot==null)return;notes.removeAllViews();JSONArray list=activity.snapshot.optJSONArray("voiceNotes");if(list==null||list.length()==0){notes.addView(activity.text(activity.tr(R.string.ui_aun_no_hay_notas_de_voz_del_equipo_801af),15,ArenaActivity.MUTED));return;}for(int i=list.length()-1;i>=0;i--){JSONObject note=list.optJSONObject(i);if(note==null)continue;String id=note.optString("id");Button item=new Button(activity);item.setAllCaps(false);item.setText("▶  "+note.optString("senderName")+" · "+Math.max(1,(note.optLong("durationMs")+999)/1000)+" s");notes.addView(item,new LinearLayout.LayoutParams(-1,activity.dp(54)));item.setOnClickListener(v->play(id));}if(badge!=null)badge.setText(activity.tr(R.string.ui_voz_de_equipo_0d285));}
    void beginRecording(){
        // Without permission it sets pendingPermission and returns. permission() restarts
        // recording once the result arrives.
        if(recording||activity.snapshot==null)return;if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){pendingPermission=true;activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},MICROPHONE);return;}
        if(activity.snapshot.optString("status").equals("FINISHED")){status.setText(activity.tr(R.string.ui_la_ronda_ha_terminado_puedes_escuchar_las_not_0896c));return;}
        // cancelRecording first clears any leftover recorder or file. The 15500 ms recorder limit
        // leaves room over the 15 s cutoff that recordTick enforces. Any setup failure goes
        // through cancelRecording again to release the recorder and delete the file.
        try{cancelRecording();recorded=new File(activity.getCacheDir(),"voice-record-"+UUID.randomUUID()+".m4a");recorder=new MediaRecorder();recorder.setAudioSource(MediaRecorder.AudioSource.MIC);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);recorder.setAudioEncodingBitRate(24000);recorder.setAudioSamplingRate(16000);recorder.setAudioChannels(1);recorder.setOutputFile(recorded.getAbsolutePath());recorder.setMaxDuration(15500);recorder.prepare();recorder.start();started=SystemClock.elapsedRealtime();recordRound=activity.snapshot.optInt("round",1);recording=true;record.setText(activity.tr(R.string.ui_detener_y_enviar_al_equipo_02f74));activity.ui.post(recordTick);}catch(Exception ex){cancelRecording();status.setText(activity.tr(R.string.ui_no_se_pudo_abrir_el_microfono_revisa_su_permi_c38b2));}
    }
    /**
     * It acts only if this panel asked for the permission and its dialog is still showing.
     */
    void permission(boolean granted){boolean pending=pendingPermission;pendingPermission=false;if(!pending||dialog==null||!dialog.isShowing())return;if(granted)beginRecording();else status.setText(activity.tr(R.string.ui_activa_el_permiso_de_microfono_para_grabar_un_9512e));}
    /**
     * Runs every 100 ms, shows elapsed whole seconds and stops the recording at 15000 ms.
     */
    final Runnable recordTick=new Runnable(){public void run(){if(!recording)return;long elapsed=SystemClock.elapsedRealtime()-started;status.setText(activity.tr(R.string.ui_grabando_86b4e)+elapsed/1000+" / 15 s");if(elapsed>=15000)finishRecording();else activity.ui.postDelayed(this,100);}};
    void finishRecording(){
        // recorded is cleared before stopping, so a later cancelRecording cannot delete the file
        // that is about to become pending.
        if(!recording)return;long duration=Math.min(15000,SystemClock.elapsedRealtime()-started);recording=false;activity.ui.removeCallbacks(recordTick);File item=recorded;recorded=null;
        // A note shorter than 500 ms or a file under 32 bytes throws, and the catch deletes it. A
        // new note replaces and deletes any older pending file.
        try{recorder.stop();recorder.release();recorder=null;if(duration<500||item==null||item.length()<32)throw new IOException();if(pending!=null)pending.delete();pending=item;pendingId=UUID.randomUUID().toString();pendingDuration=duration;sendPending();}
        catch(Exception ex){if(recorder!=null){recorder.release();recorder=null;}if(item!=null)item.delete();status.setText(activity.tr(R.string.ui_la_nota_es_demasiado_corta_o_no_se_ha_podido__97ff1));record.setText(activity.tr(R.string.ui_grabar_nota_de_voz_85e88));}
    }
    void sendPending(){
        // A disabled button while sending means an upload is already in flight, so a second call
        // returns without sending twice.
        if(pending==null||!pending.exists()){sending=false;return;}if(sending&&record!=null&&!record.isEnabled())return;sending=true;record.setEnabled(false);record.setText(activity.tr(R.string.ui_enviando_5e91d));status.setText(activity.tr(R.string.ui_enviando_la_nota_a_tus_companeros_81012));
        // Copies the connection fields into locals so the background task uses the values from
        // when the send began.
        File item=pending;String noteId=pendingId;String server=activity.server,room=activity.room,session=activity.session;int epoch=activity.epoch,round=recordRound;long duration=pendingDuration;
        activity.network.execute(()->{
        // After a successful upload the file is always deleted. Pending state is cleared only if
        // this file is still the pending one, and the UI changes only for the same epoch and
        // round.
        try{byte[] audio=readFile(item,128*1024);JSONObject body=new JSONObject().put("id",noteId).put("audio",Base64.getEncoder().encodeToString(audio)).put("durationMs",duration).put("round",round);activity.request(server,"/api/rooms/"+room+"/voice",session,body);activity.ui.post(()->{item.delete();if(pending!=item)return;pending=null;sending=false;if(epoch!=activity.epoch||activity.isDestroyed()||activity.snapshot==null||round!=activity.snapshot.optInt("round",1))return;if(status!=null)status.setText(activity.tr(R.string.ui_nota_enviada_a_tu_equipo_0e696));if(record!=null){record.setEnabled(true);record.setText(activity.tr(R.string.ui_grabar_nota_de_voz_85e88));}});}
        catch(Exception ex){activity.ui.post(()->{if(epoch!=activity.epoch||activity.isDestroyed()||pending!=item||activity.snapshot==null||round!=activity.snapshot.optInt("round",1))return;sending=true;if(status!=null)status.setText(activity.tr(R.string.ui_no_se_confirmo_el_envio_puedes_reintentarlo_s_2b5f4));if(record!=null){record.setEnabled(true);record.setText(activity.tr(R.string.ui_reintentar_envio_97168));}});}
        });
    }
    /**
     * Throws once the bytes read so far would pass the limit. With a limit of 131072, a 4096-byte
     * chunk arriving after 129000 bytes fails.
     */
    byte[] readFile(File source,int limit)throws IOException{try(InputStream in=new FileInputStream(source);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int n;while((n=in.read(buffer))!=-1){if(out.size()+n>limit)throw new IOException(activity.tr(R.string.ui_nota_demasiado_grande_d6fc5));out.write(buffer,0,n);}return out.toByteArray();}}
    void play(String id){
        // stopPlayback raises playGeneration before it is read, so this play keeps the new value
        // until the next stop or play.
        if(activity.snapshot==null)return;stopPlayback();int generation=playGeneration;String server=activity.server,room=activity.room,session=activity.session,noteId=id;int epoch=activity.epoch,round=activity.snapshot.optInt("round",1);status.setText(activity.tr(R.string.ui_cargando_nota_e7b27));
        activity.network.execute(()->{
        // A non-200 response or a body over 128 KiB ends in the catch. The audio is written to a
        // cache file for MediaPlayer. The prepared listener checks the generation again because
        // playback may have been stopped during prepareAsync.
        try{HttpURLConnection c=(HttpURLConnection)new URL(server+"/api/rooms/"+room+"/voice/"+noteId).openConnection();c.setRequestProperty("Authorization","Bearer "+session);c.setConnectTimeout(3000);c.setReadTimeout(4000);byte[] audio;try{if(c.getResponseCode()!=200)throw new IOException(activity.tr(R.string.ui_la_nota_ya_no_esta_disponible_c7206));try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int n;while((n=in.read(buffer))!=-1){if(out.size()+n>128*1024)throw new IOException();out.write(buffer,0,n);}audio=out.toByteArray();}}finally{c.disconnect();}activity.ui.post(()->{if(generation!=playGeneration||epoch!=activity.epoch||activity.isDestroyed()||activity.snapshot==null||round!=activity.snapshot.optInt("round",1))return;try{playing=new File(activity.getCacheDir(),"voice-play-"+UUID.randomUUID()+".m4a");try(OutputStream target=new FileOutputStream(playing)){target.write(audio);}player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());player.setDataSource(playing.getAbsolutePath());player.setVolume(1,1);player.setOnPreparedListener(p->{if(generation==playGeneration){p.start();status.setText(activity.tr(R.string.ui_reproduciendo_nota_del_equipo_4b88a));}else stopPlayback();});player.setOnCompletionListener(p->{stopPlayback();status.setText(activity.tr(R.string.ui_nota_terminada_cc559));});player.setOnErrorListener((mp,w,e)->{stopPlayback();status.setText(activity.tr(R.string.ui_no_se_pudo_reproducir_la_nota_a55b7));return true;});player.prepareAsync();}catch(Exception play){stopPlayback();status.setText(activity.tr(R.string.ui_no_se_pudo_reproducir_la_nota_a55b7));}});}
        catch(Exception ex){activity.ui.post(()->{if(epoch!=activity.epoch||status==null)return;status.setText(activity.tr(R.string.ui_la_nota_ya_no_esta_disponible_cfbaa));});}
        });
    }
    /**
     * The record button is reset only when nothing is sending, so a retry label stays in place.
     */
    void cancelRecording(){recording=false;activity.ui.removeCallbacks(recordTick);if(recorder!=null){try{recorder.stop();}catch(Exception ignored){}recorder.release();recorder=null;}if(recorded!=null){recorded.delete();recorded=null;}if(record!=null&&!sending){record.setText(activity.tr(R.string.ui_grabar_nota_de_voz_85e88));record.setEnabled(true);}}
    /**
     * Raises the generation even when no player exists, which invalidates downloads still in
     * flight.
     */
    void stopPlayback(){playGeneration++;if(player!=null){player.release();player=null;}if(playing!=null){playing.delete();playing=null;}}
    /**
     * Keeps the pending file. close() also deletes it.
     */
    void stop(){pendingPermission=false;cancelRecording();stopPlayback();if(dialog!=null)dialog.dismiss();}
    void close(){stop();if(pending!=null)pending.delete();pending=null;}
}
