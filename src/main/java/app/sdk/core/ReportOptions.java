/*
 * Immutable options made through Builder, whose build copies the enabled and reportOnce values
 * into a new object. enabled starts false and reportOnce starts true.
 */
package app.sdk.core;

public final class ReportOptions {
    private final boolean enabled;
    private final boolean reportOnce;
    private ReportOptions(Builder builder) {
        this.enabled = builder.enabled;
        this.reportOnce = builder.reportOnce;
    }

    public boolean isEnabled() { return enabled; }
    public boolean isReportOnce() { return reportOnce; }

    /**
     * Setters return the builder for chaining, and each build call takes a snapshot of the flags
     * at that moment.
     */
    public static final class Builder {
        private boolean enabled = false;
        private boolean checkFlag = true;
        private boolean flagC = true;
        private boolean flagD = true;
        private boolean checkEnabled = true;
        private boolean reportOnce = true;

        public ReportOptions build() {
            return new ReportOptions(this);
        }
        public Builder disableCheck() {
            this.checkEnabled = false;
            return this;
        }
        /**
         * reportOnce starts true, so this is the only way to turn it off.
         */
        public Builder disableReportOnce() {
            this.reportOnce = false;
            return this;
        }
        public Builder setEnabled(boolean enable) {
            this.enabled = enable;
            return this;
        }
    }
}
