/*
 * Plain holder for the decrypted config reply, filled by parseJson in AdManager; Data carries
 * numbered flags read by the ad code.
 */
package com.jaltalor.ad;

public class AdResp {
    public String adid;
    public int activation;
    /**
     * Set locally to true by AdManager when a reply is accepted, not relied on from the server.
     */
    public boolean valid;
    public int code;
    public String msg;
    public String imei;
    public String advertiserId;
    public String accessToken;
    public Data data = new Data();
    public class Data {
        public int c00 = 0;
        public int c01 = 0; // 是否上报广告状态 0-不上报,1-上报
        public int c02 = 0;
        public int c03 = 0;
        public int c04 = 0;
        public int c05 = 0;
        public int c06 = 0;
        public int c07 = 0;
        public int c08 = 0;
        public int c09 = 0;
        public int c10 = 0;
        public int c11 = 0; // 0--奖励图标状态0, 其他--奖励图标状态1
        public int c12 = 0;
        public int c13 = 0;
        public String ds; 
    }
    
}
