/*
 * Builds one editable row of a receiving document as a single-row GridPane: a row number, a
 * product combo box, quantity, purchase price, discount, sell price and margin fields, read-only
 * totals and a delete button. The PrijemnicaDetailes held in pd is the row's model. Text listeners
 * on the editable fields parse values into pd only while that field has focus. izracunajUkupno,
 * izracunajMarzu or izracunajProdajnuCenu then recompute the dependent values and write them back
 * as formatted text. Picking a product loads its VAT factor, sell price and purchase price into
 * pd, and refresh() rebuilds the fields from pd.
 */
package rs.dorvenor.backoffice.gui;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.product.Product;

public class ItemPrijemnicaDetalji extends GridPane{


	/**
	 * Minimum and preferred widths in pixels of the twelve grid columns, in the order the
	 * constructor adds them; only the first column is also capped at its width, the others may
	 * grow.
	 */
	private int rbWidth = 40;
	private int proizvodWidth = 290;
	private int kolicinaJMWidth = 80;
	private int nabavnaCenaWidth = 90;
	private int ukupnoWidth = 95;
	private int popustWidth = 60;
	private int nabavnaCenaSaPopustomWidth = 95;
	private int pdvWidth = 40;
	private int ukupnaVrednostSaPdvWidth = 95;
	private int prodajnaCenaWidth = 80;
	private int marzaWidth = 50;
	private int deleteWidth = 30;
	ScreensController controller;
	Label lRb;
	ComboBox<Product> cbArtikal;
	TextField tfKolicina;
	TextField tfNabavnaCena;
	TextField tfUkupno;
	TextField tfPopust;
	TextField tfCenaSaPopustom;
	TextField tfPdv;
	TextField tfUkupnaVrednostSaPdv;
	TextField tfProdajnaCena;
	TextField tfMarza;
	Button btnDelete;

	/**
	 * The row's model; its price holds the purchase price multiplied by vatValue. setPd only swaps
	 * the object, and the fields show the new values after refresh().
	 */
	PrijemnicaDetailes pd;
	/**
	 * Shared by all rows: the grid is height + 5 tall and its single row height - 1, i.e. 45 and
	 * 39 pixels.
	 */
	private static int height = 40;
	int departmentID;
	String redniBroj;
	/**
	 * Multiplier taken from the selected product's getVatValue(); izracunajUkupno and the price
	 * field divide by it.
	 */
	double vatValue = 0;
	ArrayList<Product> productList;
	AutoCompleteCBWithoutProducts<Object> comboBoxListener;
	Product selectedProduct;

	/**
	 * Reads the result of isItemSelected() as an index into cbArtikal's current items, twice; a
	 * negative value yields null.
	 */
	public Product getMatchingProduct(){

		return comboBoxListener.isItemSelected() < 0 ? null : cbArtikal.getItems().get( comboBoxListener.isItemSelected() );
	}

	public ComboBox<Product> getCbArtikal() {
		return cbArtikal;
	}

	/**
	 * Appends p before selecting it, so each call adds one entry even when p is already listed.
	 * Selecting a new value fires the constructor's value listener, which overwrites pd's product
	 * data, sell price and margin.
	 */
	public void setProduct(Product p){
		cbArtikal.getItems().add(p);
		cbArtikal.getSelectionModel().select( p );
	}

	/**
	 * Only sets the text: the quantity listener writes to pd only while the field has focus, so
	 * pd's quantity stays as it was, though the totals are recalculated from it.
	 */
	public void setQuantity(double quatity){
		tfKolicina.setText(Settings.getNumberFormat(4, true).format(quatity));
	}

	public TextField getTfKolicina() {
		return tfKolicina;
	}

	public void setUkupno(double ukupno){

		tfUkupno.setText(Settings.getNumberFormat(2, true).format(ukupno));

	}


	public void setDiscount(double discount){

		tfPopust.setText(Settings.getNumberFormat(2, true).format(discount));

	}

	/**
	 * Expects the net price; as the field is not focused, its listener recalculates the totals but
	 * leaves pd's gross price unchanged.
	 */
	public void setPrice(double price){

		tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(price));

	}

	public void setDocumentDetailes(long documentDetailesID){

		pd.setDocumentDetailsID(documentDetailesID);

	}

	/**
	 * izracunajUkupno and refresh() both put the discounted net amount for the whole quantity
	 * here, e.g. 180 for two units, not a unit price.
	 */
	public void setPriceWithDiscount(double priceWithDiscount){

		tfCenaSaPopustom.setText(Settings.getNumberFormat(2, true).format(priceWithDiscount));

	}

	public void setPriceWithPdv(double priceWithPdv){

		tfUkupnaVrednostSaPdv.setText(Settings.getNumberFormat(2, true).format(priceWithPdv));

	}

	public void setSellPrice(double sellPrice){

		tfProdajnaCena.setText(Settings.getNumberFormat(2, true).format(sellPrice));

	}

	public void setMargin(double margin){

		tfMarza.setText(Settings.getNumberFormat(2, true).format(margin));

	}

	public void setPd(PrijemnicaDetailes pd) {
		this.pd = pd;


	}

	public TextField getTfMarza() {
		return tfMarza;
	}

	public Button getBtnDelete() {
		return btnDelete;
	}

	/**
	 * departmentID is handed to the autocomplete helper and used for the price lookup when a
	 * product is picked.
	 */
	public ItemPrijemnicaDetalji( ScreensController controller, int departmentID ) {

		lRb =new Label();
		cbArtikal=new ComboBox<>();
		tfKolicina=new TextField();
		tfNabavnaCena=new TextField();
		tfUkupno=new TextField();
		tfPopust=new TextField();
		tfCenaSaPopustom=new TextField();
		tfPdv=new TextField();
		tfUkupnaVrednostSaPdv=new TextField();
		tfProdajnaCena=new TextField();
		tfMarza=new TextField();
		btnDelete=new Button();

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits( 2 );
		nf.setMaximumFractionDigits( 2 );
		nf.setGroupingUsed( true );


		this.departmentID = departmentID;

		// A new row starts from an empty model with zero quantity, prices, discount and margin;
		// the fields below take their first text from it.
		pd = new PrijemnicaDetailes();
		pd.setProductCode("");
		pd.setProductName("");
		pd.setQuantity(0);
		pd.setPrice(0);
		pd.setDiscount(0);
		pd.setPriceWithDiscount(0);
		pd.setNewSellPrice(0);
		pd.setMargin(0);
		this.controller = controller;

		lRb.setPadding( new Insets( 0,0,0,5 ) );
		lRb.setAlignment( Pos.CENTER );
		lRb.setMinWidth( 40 );
		lRb.setPrefWidth( 40 );
		lRb.setMaxWidth( 60 );

		cbArtikal.setMinWidth( 300 );
		cbArtikal.setPrefWidth( 300 );
		cbArtikal.setMaxWidth( 300 );
		cbArtikal.setEditable( true );
		comboBoxListener = new AutoCompleteCBWithoutProducts<Object>( cbArtikal, controller, departmentID, ScreensController.FILTER_ALL, tfKolicina );


		cbArtikal.valueProperty().addListener( ( observable, oldValue, newValue ) -> {

			// This runs on every value change; a change to null (a cleared box) leaves the row as
			// it is.
			selectedProduct = cbArtikal.getSelectionModel().getSelectedItem();
			if (selectedProduct == null) return;
			// The VAT factor is set first: the tfPdv text recalculates the totals with it.
			vatValue = selectedProduct.getVatValue();
			tfPdv.setText( selectedProduct.getVatName() );
			// The return values of these two lookups are not used here; the prices are read from
			// selectedProduct further down.
			selectedProduct.getCurrentPrice(departmentID, controller.getSettings().getConnection());
			selectedProduct.getNabavnaCena(controller.getSettings().getConnection());

			// Set while tfProdajnaCena is unfocused, so its listener leaves pd alone; pd's sell
			// price is set explicitly below.
			tfProdajnaCena.setText( Settings.getNumberFormat( 2, true ).format( selectedProduct.getPrice() ) );
			// The shown margin uses the discounted unit price once one has been calculated, and
			// falls back to the product's purchase price otherwise. Both give the markup, as
			// izracunajMarzu does: 125 over 100 is 25.
			tfMarza.setText( Settings.getNumberFormat( 4, true ).format( ( pd.getPriceWithDiscount() > 0 ? ( selectedProduct.getPrice() / pd.getPriceWithDiscount() * 100 ) : ( selectedProduct.getPrice() / selectedProduct.getNabavnaCena() * 100 ) ) - 100 ) );

			pd.setProductID(selectedProduct.getProductID());
			pd.setProductCode(selectedProduct.getCode());
			pd.setProductName(selectedProduct.getName());
			pd.setNewSellPrice(selectedProduct.getPrice());
			pd.setMargin( ( pd.getPriceWithDiscount() > 0 ? ( selectedProduct.getPrice() / pd.getPriceWithDiscount() * 100 ) : ( selectedProduct.getPrice() / selectedProduct.getNabavnaCena() * 100 ) ) - 100 );
			pd.setPurchasePrice( selectedProduct.getNabavnaCena() );


		} );



		cbArtikal.setOnKeyPressed( new EventHandler<KeyEvent>() {
			@Override
			public void handle( KeyEvent event ) {
				// ENTER in the product box is consumed and moves the user on to the quantity.
				if( event.getCode().equals( KeyCode.ENTER ) ) {
					event.consume();
					tfKolicina.requestFocus();
				}
			}
		} );




		tfKolicina.setMinWidth( 80 );
		tfKolicina.setPrefWidth( 80 );
		tfKolicina.setMaxWidth( Double.MAX_VALUE );

		tfKolicina.setTextFormatter( new TextFormatter( Settings.getDoubleFilterWithDecimal() ) );
		tfKolicina.setText(Settings.getNumberFormat( 4, true ).format( pd.getQuantity() ) );

		tfKolicina.setOnKeyPressed( new EventHandler<KeyEvent>() {

			@Override
			public void handle( KeyEvent event ) {
				// Backspace on an empty quantity steps back to the product box; consuming the key
				// stops other handlers from seeing it.
				if( event.getCode().equals( KeyCode.BACK_SPACE ) && tfKolicina.getText().equals( "" ) ) {
					event.consume();
					cbArtikal.requestFocus();
				}
			}
		} );

		tfKolicina.focusedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
				// On losing focus (oldValue true) the text is rewritten from pd with four
				// decimals, so text that failed to parse gives way to the value the model holds.
				if( oldValue ) {
					tfKolicina.setText( Settings.getNumberFormat( 4, true ).format( pd.getQuantity() ) + "" );
				}
			}
		} );



		tfKolicina.textProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {

				try {
					if( newValue.length() > 0 ) {
						// A trailing '.' is replaced by the previous text plus the default
						// locale's decimal separator; that setText runs this listener again with
						// the new text.
						if( newValue.substring(newValue.length()-1).equals(".")){
							tfKolicina.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
						}
						// Text set by setQuantity or by the focus-lost handler arrives while the
						// field is unfocused, so it never reaches pd.
						if( tfKolicina.isFocused() )
							pd.setQuantity( Settings.getNumberFormat( 8, true ).parse(newValue).doubleValue() );
					}
				} catch( ParseException e ) {
					e.printStackTrace();
				}
				// The total is recalculated after pd.quantity is updated, so it uses this
				// keystroke's quantity.
				izracunajUkupno();
			}
		} );


		tfNabavnaCena.setMaxWidth( Double.MAX_VALUE );
		tfNabavnaCena.setMinWidth( 80 );
		tfNabavnaCena.setPrefWidth( 80 );

		tfNabavnaCena.setTextFormatter( new TextFormatter( Settings.getDoubleFilterWithDecimal() ) );
		tfNabavnaCena.setText(Settings.getNumberFormat( 2, true ).format( pd.getPrice() ) );

		tfNabavnaCena.setOnKeyPressed( new EventHandler<KeyEvent>() {

			@Override
			public void handle( KeyEvent event ) {
				if( event.getCode().equals( KeyCode.BACK_SPACE ) && tfNabavnaCena.getText().equals( "" ) ) {
					event.consume();
					// Backspace on an empty price steps back to the quantity field.
					tfKolicina.requestFocus();
				}
			}
		} );

		tfNabavnaCena.focusedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
				// On focus loss the gross price in pd is divided back by vatValue for display:
				// stored 120 at 1.2 shows 100. With vatValue 0 the double division gives Infinity
				// or NaN, not an exception.
				if( oldValue ) {
					try {
						tfNabavnaCena.setText( Settings.getNumberFormat( 2, true ).format( pd.getPrice() / vatValue ) + "" );
					} catch( NumberFormatException e ) {
						e.printStackTrace();
					}
				}
			}
		} );

		tfNabavnaCena.textProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				try {
					if( newValue.endsWith(".")){
						tfNabavnaCena.setText(oldValue+ DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					// The typed value is net and is stored gross: 100 typed at 1.2 becomes 120. If
					// parsing fails, the exception is printed and pd keeps its old price, but the
					// totals are still recalculated.
					if( tfNabavnaCena.isFocused() )
						pd.setPrice( Settings.getNumberFormat( 5, true ).parse(newValue).doubleValue()*vatValue );
				} catch( ParseException e ) {
					e.printStackTrace();
				}
				izracunajUkupno();
			}

		} );

		tfUkupno.setMaxWidth( Double.MAX_VALUE );
		tfUkupno.setMinWidth( 90 );
		tfUkupno.setPrefWidth( 90 );
		// Computed fields are read-only and skipped by focus traversal; only code fills them.
		tfUkupno.setEditable( false );
		tfUkupno.setFocusTraversable( false );

		tfPopust.setMaxWidth( Double.MAX_VALUE );
		tfPopust.setMinWidth( 40 );
		tfPopust.setPrefWidth( 40 );

		tfPopust.setTextFormatter( new TextFormatter( Settings.getDoubleFilterWithDecimal() ) );
		tfPopust.setText(Settings.getNumberFormat( 2, true ).format( pd.getDiscount() ) );

		tfPopust.setOnKeyPressed( new EventHandler<KeyEvent>() {

			@Override
			public void handle( KeyEvent ke ) {
				// TAB from the discount jumps straight to the sell price, passing the read-only
				// fields. tfProdajnaCena is not focus traversable, so this handler is the
				// keyboard's way to reach it.
				if( ke.getCode().equals( KeyCode.TAB ) ) {
					ke.consume();
					tfProdajnaCena.requestFocus();
				}
			}
		} );

		tfPopust.focusedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
				if( oldValue ) {
					try {
						tfPopust.setText( Settings.getNumberFormat( 2, true ).format( pd.getDiscount() ) + "" );
					} catch( NumberFormatException e ) {
						e.printStackTrace();
					}
				}
			}
		} );

		tfPopust.textProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				try {
					if( newValue.endsWith(".")){
						tfPopust.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					// The discount is a percentage of the net amount: 10 takes 10 % off in
					// izracunajUkupno.
					if( tfPopust.isFocused() )
						pd.setDiscount( Settings.getNumberFormat( 3, true ).parse(newValue).doubleValue() );
				} catch( ParseException e ) {
					e.printStackTrace();
				}
				izracunajUkupno();
			}
		} );

		tfCenaSaPopustom.setMaxWidth( Double.MAX_VALUE );
		tfCenaSaPopustom.setMinWidth( 90 );
		tfCenaSaPopustom.setPrefWidth( 90 );
		tfCenaSaPopustom.setEditable( false );
		tfCenaSaPopustom.setFocusTraversable( false );

		tfPdv.setMaxWidth( Double.MAX_VALUE );
		tfPdv.setMinWidth( 40 );
		tfPdv.setPrefWidth( 40 );
		tfPdv.setEditable( false );
		tfPdv.setFocusTraversable( false );

		// Recomputes when the shown VAT name changes. A JavaFX property notifies only on an actual
		// change, so picking another product with the same VAT name does not trigger this.
		tfPdv.textProperty().addListener( new ChangeListener<String>() {

			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				izracunajUkupno();
			}
		} );

		tfUkupnaVrednostSaPdv.setMaxWidth( Double.MAX_VALUE );
		tfUkupnaVrednostSaPdv.setMinWidth( 70 );
		tfUkupnaVrednostSaPdv.setPrefWidth( 70 );
		tfUkupnaVrednostSaPdv.setFocusTraversable( false );
		tfUkupnaVrednostSaPdv.setEditable( false );

		tfProdajnaCena.setMaxWidth( Double.MAX_VALUE );
		tfProdajnaCena.setMinWidth( 40 );
		tfProdajnaCena.setPrefWidth( 40 );
		tfProdajnaCena.setFocusTraversable( false );

		tfProdajnaCena.setTextFormatter( new TextFormatter( Settings.getDoubleFilterWithDecimal() ) );
		tfProdajnaCena.setText(Settings.getNumberFormat( 2, true ).format( pd.getNewSellPrice() ) );

		tfProdajnaCena.setOnKeyPressed( new EventHandler<KeyEvent>() {

			@Override
			public void handle( KeyEvent ke ) {
				// TAB from the sell price goes to the margin, which is likewise not focus
				// traversable.
				if( ke.getCode().equals( KeyCode.TAB ) ) {
					ke.consume();
					tfMarza.requestFocus();
				}
			}
		} );

		tfProdajnaCena.textProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				try {
					if( newValue.endsWith(".")){
						tfProdajnaCena.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					// The margin is derived only while the user edits the sell price.
					// izracunajMarzu writes tfMarza while that field is unfocused, so the margin
					// listener does not react and the two fields do not update each other in a
					// loop.
					if( tfProdajnaCena.isFocused() ){
						pd.setNewSellPrice( Settings.getNumberFormat( 2, true ).parse( newValue ).doubleValue() );
						izracunajMarzu();
					}
				} catch( ParseException e ) {
					e.printStackTrace();
				}
			}
		} );

		tfProdajnaCena.focusedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
				if( oldValue ) {
					try {
						tfProdajnaCena.setText( Settings.getNumberFormat( 2, true ).format( pd.getNewSellPrice() ) + "" );
					} catch( NumberFormatException e ) {
						e.printStackTrace();
					}
				}
			}
		} );

		tfMarza.setMaxWidth( Double.MAX_VALUE );
		tfMarza.setMinWidth( 40 );
		tfMarza.setPrefWidth( 40 );


		tfMarza.setFocusTraversable( false );

		tfMarza.textProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				try {
					if( newValue.endsWith(".")){
						tfMarza.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					// Mirror of the sell-price rule: a typed margin recomputes the sell price, and
					// that field's listener ignores the change because it is not focused.
					if( tfMarza.isFocused() ){
						pd.setMargin( Settings.getNumberFormat( 2, true ).parse(newValue).doubleValue() );
						izracunajProdajnuCenu();
					}
				} catch( ParseException e ) {
					e.printStackTrace();
				}
			}
		} );

		tfMarza.focusedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
				// On focus loss the margin is shown from pd with two decimals.
				if( oldValue ) {
					try {
						tfMarza.setText( Settings.getNumberFormat( 2, true ).format( pd.getMargin() ) + "" );
					} catch( NumberFormatException e ) {
						e.printStackTrace();
					}
				}
			}
		} );

		btnDelete.setMaxWidth( Double.MAX_VALUE );
		btnDelete.setMinWidth( 30 );
		btnDelete.setPrefWidth( 30 );
		btnDelete.setText( "-" );
		btnDelete.setFocusTraversable( false );

		setStyle( "-fx-background: transparent;" );

		setMinHeight( height + 5 );
		setPrefHeight( height + 5 );
		setMaxHeight( height + 5 );

		ColumnConstraints rb = new ColumnConstraints( rbWidth, rbWidth, rbWidth );
		rb.setHalignment( HPos.CENTER );
		rb.setHgrow( Priority.ALWAYS );

		ColumnConstraints proizvod = new ColumnConstraints( proizvodWidth, proizvodWidth, Double.MAX_VALUE );
		proizvod.setHgrow( Priority.ALWAYS );

		ColumnConstraints kolicinaJM = new ColumnConstraints( kolicinaJMWidth, kolicinaJMWidth, Double.MAX_VALUE );
		kolicinaJM.setHgrow( Priority.ALWAYS );

		ColumnConstraints nabavnaCena = new ColumnConstraints( nabavnaCenaWidth, nabavnaCenaWidth, Double.MAX_VALUE );
		nabavnaCena.setHgrow( Priority.ALWAYS );

		ColumnConstraints ukupno = new ColumnConstraints( ukupnoWidth, ukupnoWidth, Double.MAX_VALUE );
		ukupno.setHgrow( Priority.ALWAYS );

		ColumnConstraints popust = new ColumnConstraints( popustWidth, popustWidth, Double.MAX_VALUE );
		popust.setHgrow( Priority.ALWAYS );

		ColumnConstraints nabavnaCenaSaPopustom = new ColumnConstraints( nabavnaCenaSaPopustomWidth, nabavnaCenaSaPopustomWidth, Double.MAX_VALUE );
		nabavnaCenaSaPopustom.setHgrow( Priority.ALWAYS );

		ColumnConstraints pdv = new ColumnConstraints( pdvWidth, pdvWidth, Double.MAX_VALUE );
		pdv.setHgrow( Priority.ALWAYS );

		ColumnConstraints ukupnaVrednostSaPdv = new ColumnConstraints( ukupnaVrednostSaPdvWidth, ukupnaVrednostSaPdvWidth, Double.MAX_VALUE );
		ukupnaVrednostSaPdv.setHgrow( Priority.ALWAYS );

		ColumnConstraints prodajnaCena = new ColumnConstraints( prodajnaCenaWidth, prodajnaCenaWidth, Double.MAX_VALUE );
		prodajnaCena.setHgrow( Priority.ALWAYS );

		ColumnConstraints marza = new ColumnConstraints( marzaWidth, marzaWidth, Double.MAX_VALUE );
		marza.setHgrow( Priority.ALWAYS );

		ColumnConstraints delete = new ColumnConstraints( deleteWidth, deleteWidth, Double.MAX_VALUE );
		delete.setHgrow( Priority.ALWAYS );

		// The column order must match the column indexes used in the add calls below: index 0 is
		// the row number, 11 the delete button.
		getColumnConstraints().addAll(rb,proizvod,kolicinaJM,nabavnaCena,ukupno,popust,nabavnaCenaSaPopustom,pdv,ukupnaVrednostSaPdv,prodajnaCena,marza,delete);

		RowConstraints row1 = new RowConstraints( height - 1, height - 1, height - 1 );
		row1.setVgrow( Priority.ALWAYS );
		row1.setValignment( VPos.CENTER );

		getRowConstraints().add( row1 );

		add( lRb, 0, 0 );
		add( cbArtikal , 1, 0 );
		add( tfKolicina, 2, 0);
		add( tfNabavnaCena, 3, 0 );
		add( tfUkupno, 4, 0 );
		add( tfPopust, 5, 0 );
		add( tfCenaSaPopustom, 6, 0);
		add( tfPdv, 7, 0 );
		add( tfUkupnaVrednostSaPdv, 8, 0 );
		add( tfProdajnaCena, 9, 0 );
		add( tfMarza, 10, 0 );
		add( btnDelete, 11, 0 );


	}

	/**
	 * Recomputes the line totals, the discounted unit price and the margin from pd's quantity,
	 * price, discount and sell price. It stores the unit price and margin in pd and writes four
	 * derived fields.
	 */
	private void izracunajUkupno() {

		// pd.getPrice() holds the purchase price multiplied by vatValue (set in the tfNabavnaCena
		// listener), so dividing by vatValue gives the net unit price. Example: quantity 2, stored
		// price 120, vatValue 1.2, discount 10 gives 200 net, 180 after discount and 216 with VAT.
		// vatValue is 0 until a product is picked, and nothing is calculated before that.
		if (vatValue == 0) return;
		double ukupnoBezPdvIPopusta = pd.getQuantity()*pd.getPrice()/vatValue;
		double ukupnoSaPopustom = ukupnoBezPdvIPopusta-((ukupnoBezPdvIPopusta*pd.getDiscount())/100);
		double ukupnoSaPdv = ukupnoSaPopustom*vatValue;
		// The discounted unit price with VAT is taken from the unit price, so a quantity of 0
		// still has one: 120 less 10 % is 108 (216 / 2).
		double cenaSaPopustom = pd.getPrice()-((pd.getPrice()*pd.getDiscount())/100);
		// The margin here is the markup of the sell price over the discounted unit price with
		// VAT, as izracunajMarzu has it, e.g. 300 / 108 * 100 - 100 = 177.78.
		double marza = pd.getNewSellPrice()/cenaSaPopustom*100-100;

		pd.setPriceWithDiscount(cenaSaPopustom);

		pd.setMargin(marza);

		tfUkupno.setText(Settings.getNumberFormat( 2, true ).format( ukupnoBezPdvIPopusta) );
		// The discounted net line total, from the unit price stored just above: 108 * 2 / 1.2 =
		// 180 in the example.
		tfCenaSaPopustom.setText(Settings.getNumberFormat( 2, true ).format( (pd.getPriceWithDiscount()*pd.getQuantity())/vatValue ) );
		tfUkupnaVrednostSaPdv.setText(Settings.getNumberFormat( 2, true ).format( ukupnoSaPdv) );
		// Shown with two decimals, where the product listener shows four; it replaces the margin
		// text on every recalculation.
		tfMarza.setText(""+Settings.getNumberFormat( 2, true ).format( marza ));

	}
	
	/**
	 * The sell price is the discounted unit price raised by the margin percent: 108 with margin 25
	 * gives 1.08 * 25 + 108 = 135. The formula is evaluated once for pd and once for the text.
	 */
	private void izracunajProdajnuCenu(){
		pd.setNewSellPrice( ((pd.getPriceWithDiscount()/100)*pd.getMargin())+pd.getPriceWithDiscount() );
		tfProdajnaCena.setText(""+Settings.getNumberFormat( 2, true ).format( (pd.getPriceWithDiscount()/100)*pd.getMargin()+pd.getPriceWithDiscount() ));

	}

	/**
	 * Inverse of izracunajProdajnuCenu: 135 / 108 * 100 - 100 = 25. With a discounted price of 0
	 * the double division yields Infinity or NaN rather than an exception.
	 */
	private void izracunajMarzu(){
		pd.setMargin( (pd.getNewSellPrice() / pd.getPriceWithDiscount() * 100) - 100);
		tfMarza.setText( ""+Settings.getNumberFormat( 2, true ).format( ((pd.getNewSellPrice()) / pd.getPriceWithDiscount()*100)-100 )) ;
	}

	public PrijemnicaDetailes getPd() {
		return pd;
	}

	public String getRedniBroj() {
		return redniBroj;
	}

	/**
	 * Keeps the string and shows it in the first column.
	 */
	public void setRedniBroj( String redniBroj ) {
		this.lRb.setText( redniBroj );
		this.redniBroj = redniBroj;
	}

	/**
	 * Rebuilds the fields from pd. When the product is found, the margin and sell price are
	 * captured first, because setProduct fires the product listener, which replaces them with the
	 * product's current sell price and its derived margin.
	 */
	public void refresh(){

		Product p = Product.getByID(pd.getProductID(), controller);

		if(p != null ){

			double margin = pd.getMargin();
			double sellPrice = pd.getNewSellPrice();

			setProduct(p);
			setQuantity(pd.getQuantity());
			// pd stores the gross price, so it is divided by the product's VAT factor for display;
			// setProduct has already set vatValue for the recalculation this setText triggers.
			setPrice(pd.getPrice()/p.getVatValue());
			setDiscount(pd.getDiscount());
			// The discounted net line total is computed directly: price 120, quantity 2, discount
			// 10 at 1.2 gives (240 - 24) / 1.2 = 180.
			setPriceWithDiscount((pd.getPrice()*pd.getQuantity()-((pd.getPrice()*pd.getQuantity())*pd.getDiscount())/100)/p.getVatValue());
			// Uses pd's discounted unit price as updated by the recalculations the setters above
			// trigger, giving the gross line total, e.g. 108 * 2 = 216.
			setPriceWithPdv(pd.getPriceWithDiscount()*pd.getQuantity());

			// Only rows without a positive detail id get their captured margin and sell price
			// back; the others keep the values the product listener and recalculations produced.
			if(pd.getDocumentDetailsID()<=0){

				pd.setMargin(margin);
				pd.setNewSellPrice(sellPrice);
				setSellPrice(sellPrice);
				setMargin(margin);

			}

			setDocumentDetailes(pd.getDocumentDetailsID());
		} else {

			setQuantity(pd.getQuantity());
			setPrice(pd.getPrice());
			setDiscount(pd.getDiscount());
			setPriceWithDiscount(pd.getPriceWithDiscount());

		}

	}

	/**
	 * Replaces the combo box items with the department's products, dropping any item added through
	 * setProduct.
	 */
	public void insertProductIntoComboBox(){


		productList = Product.getListByDepartment(departmentID, controller.getSettings().getConnection());
		cbArtikal.setItems(FXCollections.observableArrayList(productList));


	}



}
