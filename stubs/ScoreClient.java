// Stand-in for the score-service SDK's client (the SDK is not available). There is no service
// and no signed-in user: getUserInfo() answers itself as the user info with status 0, and
// requestData does nothing.
public class ScoreClient {
   public int status;

   public ScoreClient getUserInfo() {
      return this;
   }

   public void requestData(int id) {
   }
}
