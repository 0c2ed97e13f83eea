/*
 * Translates text and synthesizes speech by turning locale names into short language codes,
 * detecting the source language when none is given, and routing the work through a
 * LanguageProvider chain. translate and speak each ask the chain for a decision, split the text
 * within the chosen recipe's byte and character limits, and call the recipe per chunk under retry.
 * After a failure they pass its reason to the chain's next decision, for up to four routing
 * rounds. Translations are memoized in an in-memory LRU keyed by a SHA-256 hash, and speech is
 * kept as MP3 files in the media cache directory.
 */
package org.telegram.messenger;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;

public final class DirectLanguage {
    /**
     * CODES and NAMES are parallel arrays, so NAMES[i] is the native name of CODES[i]; name()
     * depends on both having the same length and order.
     */
    public static final String[] CODES={"ru","en","uk","be","de","fr","es","it","pt","pl","cs","nl","sv","fi","tr","ar","he","fa","hi","zh-CN","ja","ko","id","vi","th","el","ro","hu","bg","kk","uz","az","hy","ka"};
    public static final String[] NAMES={"Русский","English","Українська","Беларуская","Deutsch","Français","Español","Italiano","Português","Polski","Čeština","Nederlands","Svenska","Suomi","Türkçe","العربية","עברית","فارسی","हिन्दी","中文","日本語","한국어","Bahasa Indonesia","Tiếng Việt","ไทย","Ελληνικά","Română","Magyar","Български","Қазақша","O‘zbekcha","Azərbaycan","Հայերեն","ქართული"};

    /**
     * check() is polled between steps and throws InterruptedException to abort the operation;
     * retries() is the number of extra attempts given to retry(), so the default 0 means a single
     * try.
     */
    public interface Control {
        void connection(HttpURLConnection connection);
        void check() throws InterruptedException;
        default int retries(){return 0;}
    }
    /**
     * The reason string is what callers and the provider chain see; retryable alone decides
     * whether retry() tries a Failure again.
     */
    public static class Failure extends IOException{
        public final String reason;
        final boolean retryable;
        Failure(String reason){this(reason,false);}
        Failure(String reason,boolean retryable){super(reason);this.reason=reason;this.retryable=retryable;}
    }
    /**
     * Thrown by speak when the chain answers with action "qwen"; it carries the decision's token
     * and the resolved language.
     */
    static final class Exhausted extends Failure{final String receipt,language;Exhausted(String receipt,String language){super("provider_unavailable");this.receipt=receipt;this.language=language;}}
    private static Function<String,HttpURLConnection> connectionFactory;
    public static final class Translation{public final String text,source,target;Translation(String text,String source,String target){this.text=text;this.source=source;this.target=target;}}
    public static final class Audio{final File file;final double seconds;Audio(File file,double seconds){this.file=file;this.seconds=seconds;}}
    /**
     * The 256 KiB budget is measured by sizeOf as two bytes per char of key and text plus 128
     * overhead, e.g. a 64-char hash key with a 100-char text counts 128+200+128=456.
     */
    private static final android.util.LruCache<String,Translation> translations=new android.util.LruCache<String,Translation>(256*1024){@Override protected int sizeOf(String key,Translation value){return key.length()*2+value.text.length()*2+128;}};

    private DirectLanguage(){}
    /**
     * Returns "" for unknown (null, "Auto", "und" or anything not reducible to 2–3 letters),
     * otherwise a lowercase code, e.g. "pt_BR" becomes "pt-BR" then "pt", and legacy "iw"/"in"
     * become "he"/"id".
     */
    public static String code(String locale){
        if(locale==null||locale.equals("Auto")||locale.equals("und"))return "";
        String[] names=new String[]{"Russian","English","Chinese","Japanese","Korean","German","French","Portuguese","Spanish","Italian"};
        String[] ids=new String[]{"ru","en","zh-CN","ja","ko","de","fr","pt","es","it"};
        for(int i=0;i<names.length;i++)if(names[i].equals(locale))return ids[i];
        locale=locale.replace('_','-');
        // Chinese is handled before the split so the region survives: any "zh" tag containing "tw"
        // anywhere, such as "zh_TW", maps to "zh-TW", all others to "zh-CN".
        if(locale.startsWith("zh"))return locale.toLowerCase(Locale.ROOT).contains("tw")?"zh-TW":"zh-CN";
        locale=locale.split("-")[0].toLowerCase(Locale.ROOT);
        if(locale.equals("iw"))locale="he";
        if(locale.equals("in"))locale="id";
        return locale.matches("[a-z]{2,3}")?locale:"";
    }

    /**
     * Inverse of the English-name table in code(): gives the name for the ten listed codes, "Auto"
     * when no code could be resolved, and "" for a resolved but unlisted code such as "pl".
     */
    static String modelLanguage(String locale){
        String code=code(locale);
        String[] codes=new String[]{"ru","en","zh-CN","ja","ko","de","fr","pt","es","it"};
        String[] names=new String[]{"Russian","English","Chinese","Japanese","Korean","German","French","Portuguese","Spanish","Italian"};
        for(int i=0;i<codes.length;i++)if(codes[i].equals(code))return names[i];
        return code.isEmpty()?"Auto":"";
    }

    public static String name(String code){
        for(int i=0;i<CODES.length;i++)if(CODES[i].equals(code))return NAMES[i];
        // Codes outside CODES fall back to the platform's display name, rendered in the app's
        // current locale.
        return Locale.forLanguageTag(code).getDisplayLanguage(LocaleController.getInstance().getCurrentLocale());
    }

    public static String appLanguage(){
        String language=code(LocaleController.getInstance().getCurrentLocaleInfo().pluralLangCode);
        return language.isEmpty()?"en":language;
    }

    /**
     * Bridges the asynchronous detector to a blocking call with a latch; the error callback
     * releases the latch with "" still in result. Waiting in 80 slices of 100 ms gives about 8
     * seconds while letting check() cancel, and a timeout throws language_unknown. Input is capped
     * at 10000 chars.
     */
    static String detect(String text,Control control)throws InterruptedException,Failure{
        CountDownLatch done=new CountDownLatch(1);
        String[] result=new String[]{""};
        LanguageDetector.detectLanguage(text.length()>10000?text.substring(0,10000):text,language->{result[0]=code(language);done.countDown();},cause->done.countDown());
        for(int i=0;i<80;i++){control.check();if(done.await(100,TimeUnit.MILLISECONDS))return result[0];}
        throw new Failure("language_unknown");
    }

    /**
     * Lowercase hex of the SHA-256 over UTF-8 bytes, always 64 characters, usable as a cache key
     * and inside file names.
     */
    static String hash(String value){
        try{StringBuilder builder=new StringBuilder();for(byte item:MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))builder.append(String.format(Locale.ROOT,"%02x",item&255));return builder.toString();}catch(Throwable e){throw sneakyThrow(e);}
    }

    /**
     * Cuts text into pieces within both a UTF-8 byte budget and a UTF-16 char budget, walking by
     * code point so surrogate pairs stay whole. A newline ends a piece and stays at its end, and
     * concatenating the pieces gives back the input.
     */
    static List<String> chunks(String text,int maxBytes,int maxChars){
        ArrayList<String> result=new ArrayList<>();
        int offset=0;
        while(offset<text.length()){
            int end=offset,bytes=0,breakAt=-1;
            while(end<text.length()){
                int code=text.codePointAt(end),size=Character.charCount(code);
                bytes+=code<128?1:code<0x800?2:code<0x10000?3:4;
                // The code point that would exceed either budget is not taken, so end stops just
                // before it.
                if(bytes>maxBytes||end+size-offset>maxChars)break;end+=size;
                if(Character.isWhitespace(code)||code=='.'||code=='!'||code=='?'||code=='。')breakAt=end;
                if(code=='\n')break;
            }
            // The cut moves back to the last whitespace or sentence end only if it lies past the
            // piece's middle, e.g. "Hello world!!" with maxChars 10 stops at 10 with breakAt 6 >
            // 5, giving "Hello ".
            if(end<text.length()&&breakAt>offset+(end-offset)/2)end=breakAt;
            // A single code point larger than maxBytes (or a surrogate pair with maxChars 1)
            // leaves end at offset; throwing here prevents an endless loop.
            if(end==offset)throw new IllegalArgumentException("chunk budget");
            result.add(text.substring(offset,end));offset=end;
        }
        return result;
    }

    static HttpURLConnection external(String url)throws IOException{return(HttpURLConnection)new URL(url).openConnection();}

    /**
     * Runs action at most attempts+1 times, retrying only retryable Failures and socket, timeout,
     * unknown-host or EOF errors; others are rethrown at once. The wait is 250 ms after the first
     * failure and 750 ms later, slept in slices of at most 50 ms with check() so cancellation cuts
     * it short.
     */
    static <T>T retry(Control control,int attempts,Callable<T> action){
        try{
        for(int attempt=0;;attempt++){
            control.check();
            try{return action.call();}
            catch(InterruptedException e){throw e;}
            catch(Exception e){
                control.check();
                if(!(e instanceof Failure?((Failure)e).retryable:e instanceof SocketException||e instanceof SocketTimeoutException||e instanceof UnknownHostException||e instanceof EOFException)||attempt>=attempts)throw e;
            }
            long deadline=SystemClock.elapsedRealtime()+(attempt==0?250:750);
            while(SystemClock.elapsedRealtime()<deadline){control.check();Thread.sleep(Math.min(50,Math.max(1,deadline-SystemClock.elapsedRealtime())));}
        }
        }catch(Throwable e){throw sneakyThrow(e);}
    }

    public static Translation translate(String text,String sourceLocale,String targetLocale,Control control)throws Failure{
        try{
        // An explicit "und" is kept because code() would turn it into "" and trigger detection.
        String source="und".equals(sourceLocale)?"und":code(sourceLocale),target=code(targetLocale);
        if(target.isEmpty())throw new Failure("language_unknown");
        if(source.isEmpty())source=detect(text,control);
        // A failed detection still proceeds with "und" instead of stopping.
        if(source.isEmpty())source="und";
        // Same source and target returns the input untouched without caching or a provider call.
        if(source.equals(target))return new Translation(text,source,target);
        String key=hash(source+"\n"+target+"\n"+text);
        Translation cached=translations.get(key);
        if(cached!=null)return cached;
        LanguageProvider.Chain chain=new LanguageProvider.Chain("translate",text,source,target);
        String reason=null;
        for(int routeAttempt=0;routeAttempt<=3;routeAttempt++){
            String previous=reason;
            JSONObject decision=retry(control,control.retries(),()->chain.next(previous,control));
            // Any action other than "provider" ends the call with the previous round's reason, or
            // provider_unavailable on the first round.
            if(!"provider".equals(decision.optString("action")))throw new Failure(reason==null?"provider_unavailable":reason);
            try{
                LanguageProvider.Recipe recipe=chain.recipe();
                StringBuilder out=new StringBuilder();
                for(String item:chunks(text,recipe.maxBytes,recipe.maxChars)){
                    control.check();
                    // Only the trimmed middle of each piece is sent; leading and trailing
                    // whitespace is copied around the result so newlines and spacing between
                    // pieces survive, and blank pieces make no call.
                    int start=0,end=item.length();
                    while(start<end&&Character.isWhitespace(item.charAt(start)))start++;
                    while(end>start&&Character.isWhitespace(item.charAt(end-1)))end--;
                    out.append(item,0,start);
                    if(end>start){final String value=item.substring(start,end);final String from=source,to=target;
                        // Per-chunk retries apply only on the first routing round; later rounds
                        // fail fast so the chain can pick another route.
                        out.append(retry(control,routeAttempt==0?control.retries():0,()->recipe.text(value,from,to,control)));
                    }
                    out.append(item,end,item.length());
                }
                Translation result=new Translation(out.toString(),source,target);
                // Only a fully assembled result reaches the cache.
                translations.put(key,result);
                return result;
            }catch(InterruptedException e){throw e;}
            catch(Exception e){control.check();reason=LanguageProvider.failure(e);}
        }
        throw new Failure("routing_unavailable");
        }catch(Throwable e){throw sneakyThrow(e);}
    }
    /**
     * Uses the token "unspecified".
     */
    static Audio speak(String text,String locale,Control control,String owner){return speak(text,locale,"unspecified",control,owner);}

    /**
     * The cache file name hashes a recipe tag, token, language and text, so any change gives a new
     * file. A miss prunes the cache and synthesizes each trimmed piece into a chunk file, checks
     * its header, adds its duration and appends it to a part file that is renamed into place.
     * owner keeps the temporary names of concurrent calls apart.
     */
    static Audio speak(String text,String locale,String token,Control control,String owner){
        try{
        String detected=code(locale);
        if(detected.isEmpty())detected=detect(text,control);
        // When neither the locale nor detection yields a code, the app language is spoken.
        String language=detected.isEmpty()?appLanguage():detected;
        File directory=FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
        String spoken=hash("standard-speech-recipe-v2\n"+token+"\n"+language+"\n"+text);
        File target=new File(directory,"speech-direct-"+spoken+".mp3");
        // A non-empty cached file is reused after its modification time is refreshed.
        if(target.isFile()&&target.length()>0){target.setLastModified(System.currentTimeMillis());return new Audio(target,duration(target));}
        SpeechController.pruneAudioCache();
        LanguageProvider.Chain chain=new LanguageProvider.Chain("tts",text,language,language,token);
        String reason=null;
        for(int routeAttempt=0;routeAttempt<=3;routeAttempt++){
            String previous=reason;
            JSONObject decision=retry(control,control.retries(),()->chain.next(previous,control));
            if("qwen".equals(decision.optString("action")))throw new Exhausted(decision.getString("token"),language);
            // Unlike translate, a non-provider action always reports provider_unavailable here.
            if(!"provider".equals(decision.optString("action")))throw new Failure("provider_unavailable");
            File temporary=new File(directory,target.getName()+"."+owner+".part");
            File part=new File(directory,target.getName()+"."+owner+".chunk");
            try(OutputStream out=new BufferedOutputStream(new FileOutputStream(temporary),32768)){
                double seconds=0;LanguageProvider.Recipe recipe=chain.recipe();
                for(String item:chunks(text,recipe.maxBytes,recipe.maxChars)){
                    // Whitespace-only pieces are skipped, and work stops once the cache directory
                    // has under 16 MiB usable space.
                    control.check();if(item.trim().isEmpty())continue;if(directory.getUsableSpace()<16*1024*1024)throw new IOException("temporary storage full");
                    final String value=item.trim();retry(control,routeAttempt==0?control.retries():0,()->{recipe.audio(value,language,part,control);return null;});
                    // accept only an MPEG frame sync or an ID3 tag at the start of the chunk
                    try(InputStream input=new FileInputStream(part)){
                        int first=input.read(),second=input.read(),third=input.read();
                        if(!(first==255&&(second&224)==224)&&!(first==73&&second==68&&third==51))throw new Failure("invalid_response");
                    }
                    // The total is summed from each chunk file's own metadata instead of measuring
                    // the joined file.
                    seconds+=duration(part);
                    try(InputStream input=new FileInputStream(part)){byte[] buffer=new byte[16384];for(int count;(count=input.read(buffer))!=-1;){control.check();out.write(buffer,0,count);}}
                    part.delete();
                }
                out.flush();control.check();
                // The rename happens only after every piece is written; an empty part file (all
                // pieces blank) counts as failure, so no empty file is cached.
                if(temporary.length()==0||!temporary.renameTo(target))throw new IOException("audio cache");
                // Reported duration is at least one second.
                return new Audio(target,Math.max(seconds,1));
            }catch(InterruptedException e){throw e;}
            catch(Exception e){control.check();reason=LanguageProvider.failure(e);}
            finally{temporary.delete();part.delete();}
        }
        throw new Failure("routing_unavailable");
        }catch(Throwable e){throw sneakyThrow(e);}
    }

    /**
     * Reads the duration metadata in milliseconds and converts it to seconds, e.g. "2500" gives
     * 2.5; missing metadata is an IOException, and the retriever is released in every case.
     */
    private static double duration(File file)throws IOException{
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();try{retriever.setDataSource(file.getAbsolutePath());String value=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);if(value==null)throw new IOException("audio duration");return Long.parseLong(value)/1000.0;}finally{retriever.release();}
    }

    // rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{throw (T)thrown;}
}
