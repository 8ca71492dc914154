package rs.dorvenor.master.fical;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;

/**
 * Printing to F link 
 *
 */
public class FiscalPrintFLink {
	
	Bill currentBill;
	Connection connection;
	ScreensController controller;
	Map<String, Double> paymentMethods;
	
	public FiscalPrintFLink(ScreensController controller){
		this.controller = controller;
	}
	
	/**
	 * Only this constructor sets currentBill, connection and paymentMethods; printBill needs them,
	 * while the one-argument constructor suffices only for printXReport.
	 */
	public FiscalPrintFLink(ScreensController controller, Map<String, Double> paymentMethods ) {
		this.controller = controller;
		currentBill = controller.getCurrentBill();
		connection = controller.getSettings().getConnection();
		this.paymentMethods = paymentMethods;

	}
	
	/**
	 * Print Bill to Fiscal Printer
	 */
	public void printBill(){
		
		// The file name carries a millisecond timestamp, so two prints in the same millisecond
		// would overwrite each other.
		File file = makeFile();
		String content = makeFileContent();
		
		writeContentToFile(file, content);
		
	
	}

	
	/**
	 * Makes X-Report
	 */
	public void printXReport(){
		File file = makeFile();
		String content = makeXReportFileContent();
		
		writeContentToFile(file, content);
	}
	
	/**
	 * 
	 * @return X-Report Command
	 */
	private String makeXReportFileContent(){
		// Fixed X-report command in the same comma and semicolon layout as the sale lines.
		return "X,0,______,_,__;";
	}

	/**
	 * 
	 * @return Content for fiscal printer for Bill - including products and payment methods
	 */
	private String makeFileContent() {
		
		StringBuilder sb = getNewStringBuilder();
		
		List<Round> rounds = getRoundsFromBill();
		
		// Every product is one line
		for (Round round : rounds) {
			List<RoundItem> items = getRoundItemsFromRound(round);
			for (RoundItem item : items) {
				// put content for particular bill item
				makeContentforItem(sb, item);				
			}		
		}
		
		makeSumariseBillContent(sb);
		
		return sb.toString();
	}

	/**
	 *  Put content for particular bill item
	 * @param sb Content
	 * @param item
	 */
	private void makeContentforItem(StringBuilder sb, RoundItem item) {
		Product product = getProductFromRoundItem(item);
		
		
		
		// 0 position = S library command
		sb.append("S,0,");
		
		// Fixed placeholder fields following the command; keep the field count, since positions
		// below are counted from here.
		sb.append("______,_,__;");
		
		
		// 3 position - product name
		sb.append(getProductNameTrimedForFiscalPrint(product));
		sb.append(";");
		
		// 4 position - price per unit
		sb.append(getProductPriceWithDiscount(product));
		sb.append(";");
		
		// 5 position - quantity
		sb.append(getProductQuantity(item));
		sb.append(";");
		
		// Positions 6, 7, 9 and 11 to 13 are constant values written for every item.
		sb.append("0;");
		
		sb.append("1;");
		
		// 8 position - Vat code
		sb.append(getVatCode(product));
		sb.append(";");
		
		sb.append("0;");
		
		// 10 position - article code 
		sb.append(getProductId(product));
		sb.append(";");
				
		
		sb.append("0.00;");
		
		sb.append(";");
		
		sb.append("0;");
		
		// Each item line ends with CRLF.
		sb.append("\r\n");
	}
	
	/**
	 * Add payment information to file
	 * @param sb
	 */
	private void makeSumariseBillContent( StringBuilder sb){
		
		// Methods with a zero amount are skipped, so only actually used payments become T lines; a
		// null value would fail on unboxing here.
		for (Map.Entry<String, Double> entry : paymentMethods.entrySet()){
			if (entry.getValue() != 0){
				
				
				
				// Line command
				sb.append("T,0,");
				
				sb.append("______,_,__;");
				
				//Payment method
				sb.append(FLinkPaymentCode(entry.getKey()));
				sb.append(";");
				
				// Payment value
				sb.append(FLinkPaymantValue(entry.getValue()));
				sb.append(";");
				
				sb.append(";");
				
				sb.append(";");
				
				sb.append(";");
				
				sb.append("\r\n");
			}
		}
		
		
		
	}

	/** Writes Content to File
	 * 
	 * @param file
	 * @param content
	 */
	private void writeContentToFile (File file, String content) {
		// On failure the error is printed, the partial file is removed and an unchecked exception
		// reaches the caller.
		FileOutputStream fos = null;
		try {
			
			fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			
			
			osw.write(content);
			osw.flush();
			osw.close();
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} catch (IOException e){
			e.printStackTrace();
			try {
				fos.close();
			} catch (IOException ignored) {
			}
			file.delete();
			throw new UncheckedIOException(e);
		}
		
	}

	/**
	 *  Makes File to be written
	 * @return
	 */
	private File makeFile(){
		String folder = getFolder();
		String fileName = getFileName();
		
		return new File(folder, fileName);
	
	}
	
	/**
	 * 
	 * @return Folder Name
	 */
	private String getFolder(){		
		return controller.getSettings().getFiscalFolder();
	}
	
	
	/**
	 * 
	 * @return File Name
	 */
	private String getFileName(){
		// Example name: 2024-01-05_14-03-07.123.inp; the folder comes from settings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
		
		return sdf.format(new Date()) + ".inp";
	}
	
	private StringBuilder getNewStringBuilder(){
		
		return new StringBuilder();
	}
	

	
	private List<Round> getRoundsFromBill(){
		
		return currentBill.getRoundList();
	}
	
	private List<RoundItem> getRoundItemsFromRound(Round round){
		return round.getItemList();
	}
	
	private Product getProductFromRoundItem(RoundItem item){
		return item.getProductDepartment().getProduct();
	}
	
	private String getVatCode(Product product){
	
		return Vat.getById(product.getVatID(), connection).getCode();
		
	}
	
	private String getProductNameTrimedForFiscalPrint(Product product){
		
		// Names longer than 32 characters are cut to the first 32 for the printer line.
		if (product.getName().length() > 32){
			return product.getName().substring(0, 32);
		}else{
			return product.getName();
		}
		
	}
	
	/**
	 *  Gets product price = price * (1-discount)
	 * @param product
	 * @return
	 */
	private String getProductPriceWithDiscount(Product product){
		// Discount is a percentage: price 200 with discount 15 gives 200 * 0.85 = 170.0, rounded
		// to two decimals.
		return String.valueOf(Settings.roundOnTwo( product.getPrice()* (1-(product.getDiscount()/100.0))));
	}
	
	private String getProductQuantity(RoundItem item){
		return String.valueOf(item.getQuantity());
	}
	
	private String getProductId(Product product){
		return String.valueOf(product.getProductID());
	}
	
	private String FLinkPaymentCode(String payment){
		return PaymentMethod.FLinkPaymentCode(payment);
	}
	
	/**
	 * Written with String.valueOf, so 500 becomes "500.0".
	 */
	private String FLinkPaymantValue(Double value ){
		return String.valueOf(value);
	}
}
