/*
 * Holds twenty-one named readings, all as Strings, each paired with a getter and setter that store
 * or return the value unchanged. Nothing parses or validates the text, so any field never set
 * reads back as null. Two fields, stWtLvlSensDebVal and Gearbx_stGear, are declared further down
 * among the methods; Java lets methods use a field declared below them, so the order has no
 * effect.
 */
package com.torvodor.dtu.message.component;

public class KParamInfos {
    /**
     * Field names keep mixed case and underscores as they stand; the accessor names copy them
     * after get or set, so a rename must touch the field and both accessors together.
     */
    private String CoEng_stCurrLimActive;
    private String BPSCD_pFltVal;
    private String IATSCD_tAir;
    private String VSSCD_v;
    private String CoEng_trqInrSet;
    private String FlMng_qLimSmk;
    private String VehDa_lSum;
    private String VehDa_volFlConsumTot;
    private String EngM_stSync;
    private String CTSCD_tClnt;
    private String Rail_dvolMeUnCtlI;
    private String Eng_nAvrg;
    private String MeUn_iSet_mp;
    private String InjCtl_qSetUnBal;
    /**
     * The extra space after private is only spacing; this is an ordinary private String like the
     * rest.
     */
    private  String Rail_pSetPoint;
    private String RailCD_pPeak;
    private String InjCrv_phiMI1Des;
    private String lng;
    private  String InjCrv_stInjCharActVal;

    public String getStWtLvlSensDebVal() {
        return stWtLvlSensDebVal;
    }

    public void setStWtLvlSensDebVal(String stWtLvlSensDebVal) {
        this.stWtLvlSensDebVal = stWtLvlSensDebVal;
    }

    /**
     * Declared after its accessors; moving it up beside the other fields would change nothing.
     */
    private String stWtLvlSensDebVal;


    public String getEng_nAvrg() {
        return Eng_nAvrg;
    }

    /**
     * Assigns without this. because the parameter begins with a lower-case letter and so differs
     * from the field; renaming the parameter to match the field exactly would make this line
     * assign the parameter to itself and leave the field unset.
     */
    public void setEng_nAvrg(String eng_nAvrg) {
        Eng_nAvrg = eng_nAvrg;
    }

    public String getGearbx_stGear() {
        return Gearbx_stGear;
    }

    public void setGearbx_stGear(String gearbx_stGear) {
        Gearbx_stGear = gearbx_stGear;
    }

    public String getInjCtl_qSetUnBal() {
        return InjCtl_qSetUnBal;
    }

    public void setInjCtl_qSetUnBal(String injCtl_qSetUnBal) {
        InjCtl_qSetUnBal = injCtl_qSetUnBal;
    }

    public String getRail_pSetPoint() {
        return Rail_pSetPoint;
    }

    public void setRail_pSetPoint(String rail_pSetPoint) {
        Rail_pSetPoint = rail_pSetPoint;
    }

    public String getRailCD_pPeak() {
        return RailCD_pPeak;
    }

    public void setRailCD_pPeak(String railCD_pPeak) {
        RailCD_pPeak = railCD_pPeak;
    }

    public String getInjCrv_phiMI1Des() {
        return InjCrv_phiMI1Des;
    }

    public void setInjCrv_phiMI1Des(String injCrv_phiMI1Des) {
        InjCrv_phiMI1Des = injCrv_phiMI1Des;
    }

    /**
     * Read and written by getGearbx_stGear and setGearbx_stGear above; like stWtLvlSensDebVal it
     * sits apart from the other declarations.
     */
    private String Gearbx_stGear;




    public String getCoEng_stCurrLimActive() {
        return CoEng_stCurrLimActive;
    }

    public void setCoEng_stCurrLimActive(String coEng_stCurrLimActive) {
        CoEng_stCurrLimActive = coEng_stCurrLimActive;
    }

    public String getInjCrv_stInjCharActVal() {
        return InjCrv_stInjCharActVal;
    }

    public void setInjCrv_stInjCharActVal(String injCrv_stInjCharActVal) {
        InjCrv_stInjCharActVal = injCrv_stInjCharActVal;
    }

    public String getEngM_stSync() {
        return EngM_stSync;
    }

    public void setEngM_stSync(String engM_stSync) {
        EngM_stSync = engM_stSync;
    }

    public String getCTSCD_tClnt() {
        return CTSCD_tClnt;
    }

    /**
     * Here the parameter has the same name as the field, so this. is needed to reach the field;
     * the setters written without this. rely on a differing first letter instead.
     */
    public void setCTSCD_tClnt(String CTSCD_tClnt) {
        this.CTSCD_tClnt = CTSCD_tClnt;
    }

    public String getBPSCD_pFltVal() {
        return BPSCD_pFltVal;
    }

    public void setBPSCD_pFltVal(String BPSCD_pFltVal) {
        this.BPSCD_pFltVal = BPSCD_pFltVal;
    }

    public String getIATSCD_tAir() {
        return IATSCD_tAir;
    }

    public void setIATSCD_tAir(String IATSCD_tAir) {
        this.IATSCD_tAir = IATSCD_tAir;
    }

    public String getCoEng_trqInrSet() {
        return CoEng_trqInrSet;
    }

    public void setCoEng_trqInrSet(String coEng_trqInrSet) {
        CoEng_trqInrSet = coEng_trqInrSet;
    }

    public String getFlMng_qLimSmk() {
        return FlMng_qLimSmk;
    }

    public void setFlMng_qLimSmk(String flMng_qLimSmk) {
        FlMng_qLimSmk = flMng_qLimSmk;
    }

    public String getVSSCD_v() {
        return VSSCD_v;
    }

    public void setVSSCD_v(String VSSCD_v) {
        this.VSSCD_v = VSSCD_v;
    }

    public String getVehDa_volFlConsumTot() {
        return VehDa_volFlConsumTot;
    }

    public void setVehDa_volFlConsumTot(String vehDa_volFlConsumTot) {
        VehDa_volFlConsumTot = vehDa_volFlConsumTot;
    }

    public String getVehDa_lSum() {
        return VehDa_lSum;
    }

    public void setVehDa_lSum(String vehDa_lSum) {
        VehDa_lSum = vehDa_lSum;
    }

    public String getRail_dvolMeUnCtlI() {
        return Rail_dvolMeUnCtlI;
    }

    public void setRail_dvolMeUnCtlI(String rail_dvolMeUnCtlI) {
        Rail_dvolMeUnCtlI = rail_dvolMeUnCtlI;
    }

    public String getMeUn_iSet_mp() {
        return MeUn_iSet_mp;
    }

    public void setMeUn_iSet_mp(String meUn_iSet_mp) {
        MeUn_iSet_mp = meUn_iSet_mp;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
