/*
 * Holds one card operation result read by PinPad.operate from an operateResult XML document. With
 * PUBLIC_MEMBER access JAXB binds through the public getter and setter pairs, each getter naming
 * its element, while the private fields only store the values. An element missing from the reply
 * leaves its int at 0 and its String at null, so 0 cannot be told apart from an absent value. No
 * value is checked or interpreted here; each is kept as the reply gave it.
 */
package cl.imperial.proxy32;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "operateResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PinPadOperate implements Serializable {

    /**
     * Fixed so serialized copies stay readable by this class while its fields stay compatible.
     */
    private static final long	serialVersionUID		= 1L;

    /**
     * Set from the tipoTarjeta element as sent; nothing here checks that the reply holds 1 or 2.
     */
    private int                 tipoTarjeta;

    /**
     * Stored as a raw int code; nothing here maps it to names.
     */
    private int                 tipoLectura;

    /**
     * Echo of the amount from the reply; it is not compared here with the amount operate sent.
     */
    private int                 monto;

    /**
     * Echo of the transaction number from the reply; no check against the request is made here.
     */
    private int                 trannum;

    /**
     * Number of installments; stays 0 both when the reply says 0 and when the element is absent.
     */
    private int                 cuotas;

    private String              marcaTarjeta;

    private String              glosaTarjeta;

    /**
     * Kept as a String, so leading zeros in the BIN are not lost.
     */
    private String              binTarjeta;

    /**
     * A String, so the identifier keeps any leading zeros or letters it has.
     */
    private String              numeroUnico;

    private String              mensajeRespuesta;

    /**
     * A String, so an authorization code with leading zeros keeps them.
     */
    private String              codigoAutorizacion;

    /**
     * The status code is a String here, unlike the int reply code of Proxy32Exception, and this
     * class does not interpret it.
     */
    private String              codigoOperacion;

    /**
     * Only the trailing digits arrive in the reply; the full card number is not part of this
     * object.
     */
    private String              ultimosDigitos;

    /**
     * The receipt texts hold the parsed text content of their elements, with XML escapes already
     * resolved by the parser.
     */
    private String              voucherPromocion;

    private String              voucherCliente;

    private String              voucherComercio;

    /**
     * 回傳卡別類型。
     *
     * @return 類型是 {@link PinPad#CREDIT_CARD} 或是 {@link PinPad#DEBIT_CARD}。
     */
    @XmlElement(name = "tipoTarjeta")
    public int getTipoTarjeta() {
        return this.tipoTarjeta;
    }

    public void setTipoTarjeta(int tipoTarjeta) {
        this.tipoTarjeta = tipoTarjeta;
    }

    /**
     * 透過 {@link PinPad#operate} 送出去的金額。
     */
    @XmlElement(name = "monto")
    public int getMonto() {
        return this.monto;
    }

    public void setMonto(int monto) {
        this.monto = monto;
    }

    /**
     * 透過 {@link PinPad#operate} 送出去的 POS 交易號碼。
     */
    @XmlElement(name = "trannum")
    public int getTrannum() {
        return this.trannum;
    }

    public void setTrannum(int trannum) {
        this.trannum = trannum;
    }

    /**
     * 分期付款期數。
     */
    @XmlElement(name = "cuotas")
    public int getCuotas() {
        return this.cuotas;
    }

    public void setCuotas(int cuotas) {
        this.cuotas = cuotas;
    }

    /**
     * 刷卡後卡片的說明文字。
     */
    @XmlElement(name = "glosaTarjeta")
    public String getGlosaTarjeta() {
        return this.glosaTarjeta;
    }

    public void setGlosaTarjeta(String glosaTarjeta) {
        this.glosaTarjeta = glosaTarjeta;
    }

    /**
     * 刷卡後卡片的品牌。
     */
    @XmlElement(name = "marcaTarjeta")
    public String getMarcaTarjeta() {
        return this.marcaTarjeta;
    }

    public void setMarcaTarjeta(String marcaTarjeta) {
        this.marcaTarjeta = marcaTarjeta;
    }

        /**
     * 刷卡後卡號的 BIN 碼。
     */
    @XmlElement(name = "binTarjeta")
    public String getBinTarjeta() {
        return this.binTarjeta;
    }

    public void setBinTarjeta(String binTarjeta) {
        this.binTarjeta = binTarjeta;
    }


    /**
     * 讀卡模式。
     */
    @XmlElement(name = "tipoLectura")
    public int getTipoLectura(){
        return  this.tipoLectura;
    }

    public void setTipoLectura(int tipoLectura) {
        this.tipoLectura = tipoLectura;
    }

    /**
     * 交易的唯一代號。
     */
    @XmlElement(name = "numeroUnico")
    public String getNumeroUnico() {
        return this.numeroUnico;
    }

    public void setNumeroUnico(String numeroUnico) {
        this.numeroUnico = numeroUnico;
    }


    /**
     * 回應訊息。
     */
    @XmlElement(name = "mensajeRespuesta")
    public String getMensajeRespuesta() {
        return this.mensajeRespuesta;
    }

    public void setMensajeRespuesta(String mensajeRespuesta) {
        this.mensajeRespuesta = mensajeRespuesta;
    }


    /**
     * 授權碼。
     */
    @XmlElement(name = "codigoAutorizacion")
    public String getCodigoAutorizacion() {
        return this.codigoAutorizacion;
    }

    public void setCodigoAutorizacion(String codigoAutorizacion) {
        this.codigoAutorizacion = codigoAutorizacion;
    }


    /**
     * 該次交易狀態回覆代碼。
     */
    @XmlElement(name = "codigoOperacion")
    public String getCodigoOperacion(){
        return  this.codigoOperacion;
    }

    public void setCodigoOperacion(String codigoOperacion){
        this.codigoOperacion = codigoOperacion;
    }


    /**
     * 卡號的末幾碼。
     */
    @XmlElement(name = "ultimosDigitos")
    public String getUltimosDigitos(){
        return  this.ultimosDigitos;
    }

    public void setUltimosDigitos(String ultimosDigitos){
        this.ultimosDigitos = ultimosDigitos;
    }


    /**
     * 消費優惠通知字串。
     */
    @XmlElement(name = "voucherPromocion")
    public String getVoucherPromocion(){
        return this.voucherPromocion;
    }

    public void setVoucherPromocion(String voucherPromocion) {
        this.voucherPromocion = voucherPromocion;
    }


    /**
     * 顧客聯的消費通知字串。
     * @see #getVoucherComercio
     */
    @XmlElement(name = "voucherCliente")
    public String getVoucherCliente(){
        return  this.voucherCliente;
    }

    public void setVoucherCliente(String voucherCliente) {
        this.voucherCliente = voucherCliente;
    }


    /**
     * 店家聯的消費通知字串。
     * @see #getVoucherCliente
     */
    @XmlElement(name = "voucherComercio")
    public String getVoucherComercio(){
        return  this.voucherComercio;
    }

    public void setVoucherComercio(String voucherComercio) {
        this.voucherComercio = voucherComercio;
    }
}
