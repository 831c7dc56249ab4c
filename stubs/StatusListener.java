// Stand-in for the score-service SDK's result callback interface (the SDK is not available).
public interface StatusListener {
   void onUploadResult(int code, boolean status, String text);
}
