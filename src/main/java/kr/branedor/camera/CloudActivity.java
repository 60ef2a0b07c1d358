/*
 * Settings screen for the online album: it starts an account link in the browser, confirms it,
 * toggles automatic and Wi-Fi-only sync, runs a sync on demand and clears download markers. All
 * persistent state lives in CloudAlbum's preferences, which worker threads write and show() reads
 * back. While resumed, a main-looper Handler re-renders that state every 1.5 seconds, so status
 * written off the main thread appears without direct callbacks.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class CloudActivity extends ProtectedAlbumActivity {
    /**
     * busy is set and cleared only on the main thread; workers clear it through a post. Together
     * with CloudAlbum.working, it keeps link and sync jobs from overlapping.
     */
    TextView state; boolean busy; Handler ui=new Handler(Looper.getMainLooper());
    Switch auto;
    /**
     * Reschedules itself after each render and stops once the activity is finishing or destroyed.
     */
    final Runnable refresh=new Runnable(){public void run(){
        if(!isFinishing()&&!isDestroyed()){show();ui.postDelayed(this,1500);}
    }};

    @Override protected void onAlbumCreate(Bundle bundle) {
        EditorUi ui=new EditorUi(this);
        LinearLayout root=ui.root();
        LinearLayout top=ui.row();
        top.addView(ui.button("‹",false,this::finish),new LinearLayout.LayoutParams(ui.dp(48),ui.dp(48)));
        TextView title=ui.text("앨범 동기화",20,CameraStyle.WHITE); title.setPadding(ui.dp(14),0,0,0);
        top.addView(title,new LinearLayout.LayoutParams(0,ui.dp(64),1)); root.addView(top);
        ScrollView scroll=new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body=ui.column(); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        text(body,"투자노트 공유 앨범",26);
        text(body,"같은 투자노트 계정으로 로그인한 휴대폰·태블릿에서 같은 사진을 볼 수 있어요. 기존 사진도 함께 올립니다.",16);
        state=text(body,"",15); state.setBackground(CameraStyle.surface(this,CameraStyle.PANEL,18));
        state.setPadding(CameraStyle.dp(this,16),CameraStyle.dp(this,16),CameraStyle.dp(this,16),CameraStyle.dp(this,16));
        state.setTextColor(CameraStyle.ACCENT);
        button(body,"투자노트 계정으로 로그인",()->{
            if(busy||CloudAlbum.working){toast("현재 작업이 끝난 후 시도해 주세요.");return;}
            try{
                // The code shown is the first six characters of the URL's hash parameter,
                // upper-cased, so the user can match it in the browser. A missing or shorter
                // parameter throws and lands in the catch below.
                String url=CloudAlbum.begin(this);String code=Uri.parse(url).getQueryParameter("hash").substring(0,6).toUpperCase();
                new AlertDialog.Builder(this).setTitle("확인 번호 "+code).setMessage("브라우저에서 같은 번호인지 확인하고 연결을 승인해 주세요.\n\n앱으로 돌아온 뒤 ‘연결 확인’을 누르면 이 기기의 기존 사진·동영상을 포함해 동기화를 시작합니다.").setPositiveButton("로그인 열기",(d,w)->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)))).setNegativeButton("취소",null).show();
            }catch(Exception e){toast("연결 준비 실패 · 다시 시도해 주세요.");}
        });
        button(body,"연결 확인",()->{
            if(busy||CloudAlbum.working)return; busy=true;
            // confirm runs off the main thread, and its outcome or exception message is stored as
            // status. The finally block clears busy on the main thread and refreshes, whether or
            // not it succeeded.
            new Thread(()->{try{CloudAlbum.confirm(this);CloudAlbum.status(this,"계정 연결 완료 · Wi-Fi에서 동기화를 시작해요.");}
                catch(Exception e){CloudAlbum.status(this,e.getMessage());}finally{this.ui.post(()->{busy=false;show();});}}).start();
        });
        auto=new Switch(this); auto.setText("자동 동기화"); auto.setMinHeight(CameraStyle.dp(this,52)); auto.setTextSize(14); auto.setTextColor(Color.WHITE);
        auto.setChecked(CloudAlbum.prefs(this).getBoolean("enabled",false)); body.addView(auto);
        // Stores the choice and reschedules background work; turning it on also requests a run.
        // show() later re-applies the same stored value, so this listener is not fired again.
        auto.setOnCheckedChangeListener((b,on)->{
            CloudAlbum.prefs(this).edit().putBoolean("enabled",on).apply();CloudAlbum.schedule(this);
            if(on)CloudAlbum.request(this);show();
        });
        Switch wifi=new Switch(this); wifi.setText("Wi-Fi에서만 동기화"); wifi.setMinHeight(CameraStyle.dp(this,52)); wifi.setTextSize(14); wifi.setTextColor(Color.WHITE);
        wifi.setChecked(CloudAlbum.prefs(this).getBoolean("wifi",true)); body.addView(wifi);
        wifi.setOnCheckedChangeListener((b,on)->{CloudAlbum.prefs(this).edit().putBoolean("wifi",on).apply();CloudAlbum.schedule(this);CloudAlbum.request(this);});
        button(body,"지금 동기화",()->{
            if(busy||CloudAlbum.working){toast("동기화 중이에요.");return;}
            if(!CloudAlbum.prefs(this).getBoolean("linked",false)){toast("먼저 로그인과 연결 확인을 완료해 주세요.");return;}
            // Checking the switch fires its listener, which stores enabled, schedules and requests
            // sync before the manual run starts.
            auto.setChecked(true); busy=true;
            // Holds CloudAlbum.LOCK and sets working for the whole sync. The callback throws once
            // the activity is destroyed or CloudAlbum.allowed refuses, which stops the sync with a
            // retry message stored as status.
            new Thread(()->{synchronized(CloudAlbum.LOCK){CloudAlbum.working=true;try{CloudAlbum.sync(this,()->{if(isDestroyed()||!CloudAlbum.allowed(this))throw new IOException("동기화가 중단됐어요. 다시 시도해 주세요.");});}
                catch(Exception e){CloudAlbum.status(this,e.getMessage());}finally{CloudAlbum.working=false;this.ui.post(()->{busy=false;show();});}}}).start();
        });
        button(body,"온라인 사진 다시 내려받기",()->new AlertDialog.Builder(this).setTitle("다시 내려받을까요?")
            .setMessage("이 기기에서 삭제했던 온라인 사진도 다시 받을 수 있어요. 휴지통에 있는 사진은 먼저 복원해 주세요.")
            .setPositiveButton("다시 받기",(d,w)->{
                String message;
                if(CloudAlbum.working||busy)message="동기화 종료 후 다시 시도해 주세요.";
                else{
                    // Removing every seen: key makes the next sync treat online items as new, so
                    // locally deleted photos come back. This is refused while any sync runs.
                    SharedPreferences.Editor e=CloudAlbum.prefs(this).edit();
                    for(String key:CloudAlbum.prefs(this).getAll().keySet())
                        if(key.startsWith("seen:"))e.remove(key);
                    e.apply();
                    CloudAlbum.request(this);message="자동 동기화가 켜져 있으면 다시 내려받아요.";
                }
                toast(message);
            }).setNegativeButton("취소",null).show());
        button(body,"연결한 기기 관리",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://account.example/camera/devices"))));
        text(body,"• 계정당 1GB · 파일당 64MB까지 온라인 보관\n• 자동 동기화는 절전·네트워크 상태에 따라 늦어질 수 있어요.\n• 기기에서 삭제해도 온라인 사본은 보관됩니다.\n• 업로드 완료한 파일만 새 기기에서 받을 수 있어요. 앱을 지우기 전에 동기화 상태를 확인하세요.\n• 갤러리·구글 포토에는 등록하지 않습니다.\n• 계정 혼합을 막기 위해 이 기기의 앨범은 처음 연결한 계정에 고정됩니다.",14);
        button(body,"앱 앨범 보기",()->{startActivity(new Intent(this,GalleryActivity.class));finish();});
        button(body,"돌아가기",this::finish);
    } @Override protected void onAlbumResume(){ui.post(refresh);} @Override protected void onPause(){ui.removeCallbacks(refresh);super.onPause();}
    /**
     * Drops any pending refresh and any not-yet-run posts from worker threads.
     */
    @Override protected void onDestroy(){ui.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Builds three lines: link and auto state, last status, and usage in whole megabytes. Integer
     * division truncates, e.g. 1,572,864 bytes shows 1MB.
     */
    void show(){if(state==null)return;if(auto!=null)auto.setChecked(CloudAlbum.prefs(this).getBoolean("enabled",false));SharedPreferences p=CloudAlbum.prefs(this);
        state.setText((p.getBoolean("linked",false)?"계정 연결됨":"계정 연결 전")+" · "+(p.getBoolean("enabled",false)?"자동 동기화 켜짐":"자동 동기화 꺼짐")+"\n"+p.getString("status","로그인 후 연결 확인을 눌러 주세요.")+"\n온라인 사용량 "+(p.getLong("used",0)/1024/1024)+"MB / 1024MB");}
    TextView text(LinearLayout p,String x,int s){TextView t=new TextView(this);t.setText(x);t.setTextSize(s);t.setTextColor(CameraStyle.WHITE);t.setPadding(0,CameraStyle.dp(this,12),0,CameraStyle.dp(this,18));t.setLineSpacing(CameraStyle.dp(this,4),1);p.addView(t);return t;}
    /**
     * Buttons are styled TextViews; only the login button gets the highlighted style, chosen by
     * comparing its label.
     */
    void button(LinearLayout p,String x,Runnable r){TextView b=new TextView(this);b.setText(x);b.setTextSize(14);CameraStyle.button(this,b,x.equals("투자노트 계정으로 로그인"));LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(MATCH_PARENT,CameraStyle.dp(this,52));l.topMargin=CameraStyle.dp(this,8);l.bottomMargin=CameraStyle.dp(this,4);p.addView(b,l);b.setOnClickListener(v->r.run());}
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
