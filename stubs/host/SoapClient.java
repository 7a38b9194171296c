// Stand-in for a SOAP stub's service client and its options: the endpoint and timeout a call goes with; nothing leaves the machine.
package host;

public final class SoapClient {
    private final String endpoint;
    private final Options options = new Options();

    public SoapClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Options getOptions() {
        return options;
    }

    public static final class Options {
        private long timeOutInMilliSeconds;

        public void setTimeOutInMilliSeconds(long timeOut) {
            timeOutInMilliSeconds = timeOut;
        }

        public long getTimeOutInMilliSeconds() {
            return timeOutInMilliSeconds;
        }
    }
}
