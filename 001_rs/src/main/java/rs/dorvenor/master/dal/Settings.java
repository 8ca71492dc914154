/*
 * Reads the terminal's setup.cnf into fields, opens the database connection it names and answers
 * look-ups in the settings table. The first constructor takes server and database from setup.cnf,
 * lets an ipAddress naming a server override them and falls back to the first IpAddress list
 * entry. It then connects and reads one setting. The two-argument constructor only holds a name
 * and value for update, which writes through the controller's Settings. The queries run on each
 * call, print SQL errors and return null, false, 0 or a fallback instead of throwing. The
 * rounding, number and date helpers are static.
 */
package rs.dorvenor.master.dal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;
import rs.dorvenor.enums.FiscalPrinterDriver;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

/**
 * Terminal settings from ./setup.cnf (key=value lines as SetupController writes them), the
 * database connection they name, look-ups in the settings table (Name, Actual, PointOfSaleID) and
 * shared date, number and UI helpers.
 */
public class Settings {

    /** Database account of the programs, as in ChangeConnection.getConnectionAdmin. */
    private static final String DB_USER = "root";
    private static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

    /**
     * Opened once by the first constructor and used by this object's settings and synchronization
     * queries; null when the server did not answer, and always null in objects made by the
     * two-argument constructor.
     */
    private Connection connection;
    private String dbserver;
    private String database;
    private String posCode;
    private String fiscalFolder;
    /**
     * Stays 1 when setup.cnf is missing or has no usable defaultQuantity value.
     */
    private int defaultQuantity = 1;
    private int wdProductsReport;
    private int wdOperatorReport;
    private int wdPluReport;
    private int wdStateReport;
    private int wdDailyReport;
    private boolean fullscreen;
    private boolean loyality;
    private String LCD;
    private int uplacenIznos;
    private int tezinskiBarKod;
    private boolean sabiranjeArtikala;
    /**
     * Filled from the setup.cnf key "background"; several fields below are read under keys that
     * differ from their names, as readSetupFile shows.
     */
    private String pozadina;
    private boolean kolPlukod;
    private boolean kolStanje;
    private boolean numerikUkljucen;
    private String jasperToPDF;
    private int brojArtikalaZaUcitavanje;
    private boolean ponudiSledeciKod;
    private boolean ponudiSledeciBarKod;
    private boolean srednjaNabavnaCena;
    /**
     * Lpfr unless setup.cnf has an fpDriver entry.
     */
    private FiscalPrinterDriver fpDriver = FiscalPrinterDriver.Lpfr;
    private boolean trainingMode;
    private String plstPath;
    private String lpfrPath;
    private String primaryAdressVprf;
    private String vprfPath;
    private String PAK;
    private String JID;
    private String passwordVprf;
    private String putanjaSertifikat;
    private String stampa;
    private boolean popust;
    /**
     * Starts empty rather than null, so it can be read before any refund sets it.
     */
    private String refNumberTemp = "";
    private boolean sellWithoutStock;

    /** Name and value when this object stands for one settings row (see update). */
    private String name;
    private String actual;

    /**
     * Reads ./setup.cnf; without dbserver/database there, the first entry of ipaddress.cnf names
     * the database. An ipAddress with a server overrides both. Then opens the connection (null and
     * a printed error when the server does not answer).
     */
    public Settings(IpAddress ipAddress) {
        // setup.cnf is read first so that the ipAddress check below can override what it set.
        readSetupFile();
        // An ipAddress naming a server replaces both values; if the database it carries is null or
        // empty, the fallback below replaces both again.
        if (ipAddress != null && ipAddress.getDbServer() != null) {
            dbserver = ipAddress.getDbServer();
            database = ipAddress.getDatabase();
        }
        // Fallback when neither source gave both a server and a database; with an empty list the
        // values stay as they are and the connection is attempted with them.
        if (dbserver == null || dbserver.isEmpty() || database == null || database.isEmpty()) {
            IpAddress list = new IpAddress();
            list.getList();
            if (list.getIpAddressList() != null && !list.getIpAddressList().isEmpty()) {
                dbserver = list.getIpAddressList().get(0).getDbServer();
                database = list.getIpAddressList().get(0).getDatabase();
            }
        }
        connection = getNewConnection(dbserver, database);
        // Without a connection sellWithoutStock stays false; a missing setting also gives false,
        // since Boolean.parseBoolean is true only for "true" in any letter case.
        if (connection != null) {
            sellWithoutStock = Boolean.parseBoolean(getSetting("sell.without.stock", null));
        }
    }

    /** One settings row to write with update: value actual under name. */
    public Settings(String actual, String name) {
        this.actual = actual;
        this.name = name;
    }

    /** Stores this row's value under its name (every row of that name); adds the row when none exists. */
    public void update(ScreensController controller) {
        // Writes through the controller's connection because an object from the two-argument
        // constructor has none of its own.
        Connection c = controller.getSettings().getConnection();
        try (PreparedStatement ps = c.prepareStatement("UPDATE settings SET Actual = ? WHERE Name = ?")) {
            ps.setString(1, actual);
            ps.setString(2, name);
            // When the update reports no changed rows, a general row is added instead.
            if (ps.executeUpdate() == 0) {
                // insert runs on the controller's Settings, whose connection is the same one the
                // update used.
                controller.getSettings().insert(name, actual);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void readSetupFile() {
        // Keys are split at the first '=', so values may contain '='; lines without '=' or
        // starting with it are skipped, and a repeated key keeps its last value.
        HashMap<String, String> v = new HashMap<>();
        // The path is relative to the working directory, and the file is read as UTF-8.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("setup.cnf"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                int i = line.indexOf('=');
                if (i > 0) {
                    v.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        } catch (IOException e) {
            // With no readable file every field keeps its initial value: defaultQuantity 1,
            // fpDriver Lpfr, and the rest null, 0 or false.
            System.err.println("setup.cnf: " + e.getMessage());
            return;
        }
        dbserver = v.get("dbserver");
        database = v.get("database");
        posCode = v.get("posCode");
        fiscalFolder = v.get("fiscalFolder");
        // defaultQuantity and the report counts fall back to 1 and 0 when the key is absent or not
        // a whole number.
        defaultQuantity = toInt(v.get("defaultQuantity"), 1);
        wdProductsReport = toInt(v.get("workDayClose.productsReport"), 0);
        wdOperatorReport = toInt(v.get("workDayClose.operatorReport"), 0);
        wdPluReport = toInt(v.get("workDayClose.pluReport"), 0);
        wdStateReport = toInt(v.get("workDayClose.stateReport"), 0);
        wdDailyReport = toInt(v.get("workDayClose.dailyReport"), 0);
        // Flags are on only for the exact lower-case text "true"; "True" or "1" leave them off.
        fullscreen = "true".equals(v.get("fullscreen"));
        loyality = "true".equals(v.get("loyality"));
        LCD = v.get("LCD");
        // Read from the key "uplacenIznosNeophodan"; text that is not a number gives 0 through
        // toInt.
        uplacenIznos = toInt(v.get("uplacenIznosNeophodan"), 0);
        tezinskiBarKod = toInt(v.get("tezinskiBarKod"), 0);
        sabiranjeArtikala = "true".equals(v.get("sabiranjeArtikala"));
        pozadina = v.get("background");
        kolPlukod = "true".equals(v.get("kolPLUkod"));
        kolStanje = "true".equals(v.get("kolStanje"));
        numerikUkljucen = "true".equals(v.get("numerikUkljucen"));
        jasperToPDF = v.get("jasperToPDF");
        brojArtikalaZaUcitavanje = toInt(v.get("brojArtikalaZaUcitavanje"), 0);
        ponudiSledeciKod = "true".equals(v.get("ponudiSledeciKod"));
        ponudiSledeciBarKod = "true".equals(v.get("ponudiSledeciBarKod"));
        srednjaNabavnaCena = "true".equals(v.get("srednjaNabavnaCena"));
        if (v.get("fpDriver") != null) {
            fpDriver = FiscalPrinterDriver.getByName(v.get("fpDriver"));
        }
        // Key names here differ from the field names: trainingMode comes from "trening", the paths
        // from PlstPutanja, LpfrPutanja and VprfPutanja, and PAK, JID and the password from the
        // tf-prefixed keys.
        trainingMode = "true".equals(v.get("trening"));
        plstPath = v.get("PlstPutanja");
        lpfrPath = v.get("LpfrPutanja");
        primaryAdressVprf = v.get("primarnaAdresaVprf");
        vprfPath = v.get("VprfPutanja");
        PAK = v.get("tfPak");
        JID = v.get("tfJID");
        passwordVprf = v.get("tfPASSWORD");
        putanjaSertifikat = v.get("tfPutanjaSertifikat");
        stampa = v.get("stampa");
        popust = "true".equals(v.get("popust"));
    }

    private static int toInt(String s, int def) {
        try {
            // Null gives def; text is trimmed first, so " 12" gives 12, while "12.5" or "abc"
            // throw and give def.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** New connection to database db on server ip with the programs' account; null if it fails. */
    public static Connection getNewConnection(String ip, String db) {
        try {
            // The account goes into the URL query string; each call opens a new connection that
            // the caller owns.
            return DriverManager.getConnection("jdbc:mysql://" + ip + "/" + db + "?user=" + DB_USER + "&password=" + DB_PASSWORD
                    + "&useSSL=false"
                    + "&dontTrackOpenResources=true"
                    + "&autoReconnect=true"
                    + "&characterEncoding=UTF-8");
        } catch (SQLException e) {
            e.printStackTrace();
            // Failure is reported only as null, which callers such as the constructor and
            // getServerConnection pass on.
            return null;
        }
    }

    /**
     * Connection to the server of the first active synchronization row (its IpAddress and
     * DatabaseName); null when there is none or it does not answer.
     */
    public Connection getServerConnection() {
        // Picks the active row with the lowest SynchronizationID; the returned connection is new
        // on each call and is not kept in this object, so the caller closes it.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT IpAddress, DatabaseName FROM synchronization WHERE Active = true ORDER BY SynchronizationID LIMIT 1");
                ResultSet rs = ps.executeQuery()) {
            // No active row gives null, the same as a server that does not answer.
            if (rs.next()) {
                return getNewConnection(rs.getString("IpAddress"), rs.getString("DatabaseName"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Synchronisation with a server database is on when an active synchronization row exists. */
    public boolean isSinhorinizacija() {
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM synchronization WHERE Active = true");
                ResultSet rs = ps.executeQuery()) {
            // An empty result and a SQL error both read as no synchronization.
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- settings table -------------------------------------------------------------------

    /** Actual value of the settings row with this Name (the first one), or null. */
    public String getActualByName(String name) {
        // There is no PointOfSaleID filter: with duplicate names the row with the lowest
        // SettingsID wins, whichever point of sale it belongs to.
        try (PreparedStatement ps = connection.prepareStatement("SELECT Actual FROM settings WHERE Name = ? ORDER BY SettingsID LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Value of a setting for a point of sale: its own row when there is one, else the row without
     * a point of sale. pointOfSale null asks for the general row only. Null when neither exists.
     */
    public String getSetting(String name, PointOfSale pointOfSale) {
        // Rows for this point of sale sort first because PointOfSaleID IS NULL is false (0) for
        // them and true (1) for general rows, and ties go to the lowest SettingsID. With a row for
        // point 3 and a general row, asking for point 3 returns its own row and asking for point 5
        // returns the general one.
        try (PreparedStatement ps = connection.prepareStatement("SELECT Actual FROM settings WHERE Name = ? AND (PointOfSaleID = ? OR PointOfSaleID IS NULL) "
                + "ORDER BY PointOfSaleID IS NULL, SettingsID LIMIT 1")) {
            ps.setString(1, name);
            // With a null pointOfSale, -1 is bound so only the general row is meant, unless some
            // row carries PointOfSaleID -1.
            ps.setLong(2, pointOfSale == null ? -1 : pointOfSale.getPointOfSaleID());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** True when NO settings row has this Name (callers insert the default then). */
    public boolean getRow(String name) {
        return countRows("SELECT COUNT(*) FROM settings WHERE Name = ?", name) == 0;
    }

    /** True when no settings row's Name starts with this prefix. */
    public boolean getRowLike(String prefix) {
        // % and _ in the prefix are escaped with a backslash, MySQL's default LIKE escape, so they
        // match literally; "a_b" looks for names starting with exactly that text.
        return countRows("SELECT COUNT(*) FROM settings WHERE Name LIKE ?", prefix.replace("%", "\\%").replace("_", "\\_") + "%") == 0;
    }

    private int countRows(String query, String value) {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Unknown: report the row as present so no duplicate is inserted.
            return 1;
        }
    }

    /** Adds a general (no point of sale) settings row. */
    public void insert(String name, String actual) {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO settings (Name, Actual) VALUES (?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, actual);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Same as getActualByName on the controller's settings. */
    public static String getValue(ScreensController controller, String name) {
        return controller.getSettings().getActualByName(name);
    }

    public boolean isSellWithoutStock() {
        return sellWithoutStock;
    }

    /** Selling below zero stock; read from setting "sell.without.stock" at start, refreshed by the sale screen. */
    public void setSellWithoutStock(boolean sellWithoutStock) {
        this.sellWithoutStock = sellWithoutStock;
    }

    public boolean isAutomatskoZatvaranjeDana() {
        // Queried on every call; only the exact stored text "true" gives true, and a missing row
        // or any other value gives false.
        return "true".equals(getActualByName("zd.automatski"));
    }

    /** Loyalty discount also on items with an offer price: settings row "loyality.popust.prioritet" (default false). */
    public boolean isLoyalityPopustPrioritet() {
        return "true".equals(getActualByName("loyality.popust.prioritet"));
    }

    /** Discount option of the terminal: setup.cnf "popust" (SetupController shows it, default false). */
    public boolean isPopust() {
        return popust;
    }

    /** Default payment term in days: setting "valuta.placanja" (0 when unset). */
    public int getValutaPlacanja() {
        // A stored value that is not a number also gives 0.
        return toInt(getSetting("valuta.placanja", null), 0);
    }

    /**
     * FIFO purchase price of the product's stock in the department at the end of date: the stock
     * (stock-in documents minus stock-out documents, documenttype.Stock 1/-1) is taken to be made
     * of the newest stock-in lines, and their quantity-weighted PriceWithDiscount is returned.
     * With no stock left the last stock-in price is returned; with no stock-in at all, 0.
     */
    public static double getFifoPurchasePrice(Product product, Department department, LocalDate date, ScreensController controller) {
        Connection connection = controller.getSettings().getConnection();
        // Start of the following day, compared with a strict < below, so for a date D every
        // document dated before midnight at the start of D+1 counts, covering all of D.
        java.sql.Timestamp until = java.sql.Timestamp.valueOf(date.plusDays(1).atStartOfDay());
        // Document type 1 is dated by its DeliveryDate when present and every other type by Date;
        // the same expression filters and orders both queries.
        String docDate = "IF(d.DocumentTypeID = 1, COALESCE(d.DeliveryDate, d.Date), d.Date)";
        double stock = 0;
        // Stock sums quantity times the type's Stock sign, so stock-in adds, stock-out subtracts
        // and a type whose Stock is 0 adds nothing.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(SUM(dd.Quantity * dt.Stock), 0) FROM documentdetails dd "
                + "JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
                + "WHERE dd.ProductID = ? AND d.DepartmentID = ? AND " + docDate + " < ?")) {
            ps.setLong(1, product.getProductID());
            ps.setInt(2, department.getDepartmentID());
            ps.setTimestamp(3, until);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // With no matching lines COALESCE makes the sum 0 rather than SQL NULL, so
                    // stock is 0.
                    stock = rs.getDouble(1);
                }
            }
            // Only stock-in lines with a positive quantity, newest first, with DocumentDetailsID
            // breaking ties within the same date.
            try (PreparedStatement in = connection.prepareStatement("SELECT dd.Quantity, dd.PriceWithDiscount FROM documentdetails dd "
                    + "JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
                    + "WHERE dd.ProductID = ? AND d.DepartmentID = ? AND dt.Stock = 1 AND dd.Quantity > 0 AND " + docDate + " < ? "
                    + "ORDER BY " + docDate + " DESC, dd.DocumentDetailsID DESC")) {
                in.setLong(1, product.getProductID());
                in.setInt(2, department.getDepartmentID());
                in.setTimestamp(3, until);
                try (ResultSet rs = in.executeQuery()) {
                    double quantity = 0;
                    double value = 0;
                    while (rs.next()) {
                        double q = rs.getDouble(1);
                        double price = rs.getDouble(2);
                        // Zero or negative stock returns the price of the newest stock-in line at
                        // once; with no such line the loop never runs and 0 is returned below.
                        if (stock <= 0) {
                            return price;
                        }
                        // Takes only what is still missing from the newest lines. With stock 8 and
                        // lines of 5 at 10.00, then 6 at 12.00, it takes 5 (value 50), then min(6,
                        // 3) = 3 (value 36), stops at 8 and returns 86 / 8 = 10.75.
                        double take = Math.min(q, stock - quantity);
                        quantity += take;
                        value += take * price;
                        // The loop stops once the newest lines cover the stock; a line taken in
                        // part counts only for the missing quantity.
                        if (quantity >= stock) {
                            break;
                        }
                    }
                    // If the stock exceeds all stock-in quantities, the loop runs out of lines and
                    // the average covers all of them.
                    return quantity > 0 ? round(value / quantity, 4) : 0;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A SQL error also returns 0, the same value as no purchases at all.
            return 0;
        }
    }

    // ---- info stages --------------------------------------------------------------------------

    /** Shows and returns a small undecorated window with text and a spinner over owner; callers hide it. */
    public Stage getInfoStage(String text, Window owner) {
        // The window is modal over owner only when one is given; without an owner it blocks
        // nothing.
        Stage stage = new Stage(StageStyle.UNDECORATED);
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.setScene(new Scene(getProgressInfoStage(text)));
        stage.show();
        return stage;
    }

    /** Text with a spinner, as a node to put into a pane while work runs. */
    public VBox getProgressInfoStage(String text) {
        Label label = new Label(text);
        label.setFont(Font.font(16));
        VBox box = new VBox(15, label, new ProgressIndicator());
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20));
        return box;
    }

    /** Shows text in label for the given seconds in the given font size, then clears it. */
    public static void startInfoAnimation(String text, Label label, int seconds, int fontSize) {
        label.setText(text);
        label.setFont(Font.font(fontSize));
        label.setVisible(true);
        // One key frame fires once after the given seconds and empties the text, while the label
        // stays visible. Each call starts its own timeline, so the timer of an earlier call can
        // clear text set by a later one.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(seconds), e -> label.setText("")));
        timeline.play();
    }

    /** Lets a long column title wrap onto several lines. */
    public static void makeHeaderWrappable(TableColumn<?, ?> col) {
        // The column's current text becomes the label, so call this after the title is set.
        Label label = new Label(col.getText());
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        StackPane stack = new StackPane(label);
        // The width follows the column width minus 1, so the wrapped text reflows when the column
        // is resized.
        stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
        label.prefWidthProperty().bind(stack.prefWidthProperty());
        // After this the column's own text is empty, and the title lives only in the label.
        col.setText("");
        col.setGraphic(stack);
    }

    // ---- numbers and dates ---------------------------------------------------------------------

    /** Rounds half up to the given decimals; NaN and infinities (a total divided by zero) stay as they are. */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString rounds the decimal value as printed: 2.675 becomes "2.675"
        // and rounds to 2.68, while new BigDecimal(2.675) would hold 2.67499… and give 2.67.
        // BigDecimal cannot take NaN or infinities, hence the check above.
        return new java.math.BigDecimal(Double.toString(value)).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundOnTwo(double value) {
        return round(value, 2);
    }

    /** Number format with exactly the given decimals (Serbian separators), grouping as asked. */
    public static NumberFormat getNumberFormat(int decimals, boolean grouping) {
        // Serbian format uses a comma as the decimal separator and a dot for grouping, so 1234.5
        // with 2 decimals and grouping prints as 1.234,50.
        NumberFormat nf = NumberFormat.getNumberInstance(new Locale("sr", "RS"));
        nf.setMinimumFractionDigits(decimals);
        nf.setMaximumFractionDigits(decimals);
        nf.setGroupingUsed(grouping);
        return nf;
    }

    /** Text filter admitting a decimal number (digits with one '.' or ','). */
    public static UnaryOperator<TextFormatter.Change> getDoubleFilterWithDecimal() {
        // Checks the whole text after the edit, so partial input such as "", "12." or ",5" passes,
        // while "1.2.3" or "-1" is rejected by returning null.
        return change -> change.getControlNewText().matches("\\d*([.,]\\d*)?") ? change : null;
    }

    public static SimpleDateFormat getDateFromatter() {
        // A new SimpleDateFormat on each call, since one instance must not be shared between
        // threads.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    public static SimpleDateFormat getDateTimeFromatter() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    public static DateTimeFormatter getLocalDateTimeFromatter() {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    }

    public static String formatLocalDate(LocalDate date) {
        // Null gives an empty string, not null.
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    public static String formatLocalDateTime(LocalDateTime dateTime, String pattern) {
        // pattern is any DateTimeFormatter pattern; an invalid one makes ofPattern throw
        // IllegalArgumentException.
        return dateTime == null ? "" : dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** java.sql.Date of a LocalDate (null stays null). */
    public static java.sql.Date fromLocalDate(LocalDate date) {
        return date == null ? null : java.sql.Date.valueOf(date);
    }

    public static java.sql.Date sqlDateFromLocalDate(LocalDate date) {
        return fromLocalDate(date);
    }

    /** LocalDate of a java.util.Date or java.sql.Date (null stays null). */
    public static LocalDate fromDate(Date date) {
        if (date == null) {
            return null;
        }
        if (date instanceof java.sql.Date) {
            // java.sql.Date does not support toInstant, so it is converted through toLocalDate.
            return ((java.sql.Date) date).toLocalDate();
        }
        // Other Dates use the system time zone to find the calendar day.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date DatefromLocalDateTime(LocalDateTime dateTime) {
        // Interprets the local date-time in the system time zone.
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDateTime LocalDateTimefromDate(Date date) {
        if (date == null) {
            return null;
        }
        if (date instanceof java.sql.Date) {
            // A java.sql.Date becomes midnight of its day, for the same toInstant reason as in
            // fromDate.
            return ((java.sql.Date) date).toLocalDate().atStartOfDay();
        }
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** First day of the month of date, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        // date must not be null; the result is a java.sql.Date of day 1, so the 17th of a month
        // gives the 1st of that month.
        return fromLocalDate(fromDate(date).withDayOfMonth(1));
    }

    // ---- setup.cnf values -------------------------------------------------------------------------

    public Connection getConnection() {
        return connection;
    }

    /**
     * Replacing the connection does not close the old one.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String getDbserver() {
        return dbserver;
    }

    /**
     * Setters in this section change only this object; nothing here writes setup.cnf back.
     */
    public void setDbserver(String dbserver) {
        this.dbserver = dbserver;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * The fixed account held in the class, not a value from setup.cnf.
     */
    public String getUsername() {
        return DB_USER;
    }

    public String getPassword() {
        return DB_PASSWORD;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String getFiscalFolder() {
        return fiscalFolder;
    }

    public void setFiscalFolder(String fiscalFolder) {
        this.fiscalFolder = fiscalFolder;
    }

    public int getDefaultQuantity() {
        return defaultQuantity;
    }

    public void setDefaultQuantity(int defaultQuantity) {
        this.defaultQuantity = defaultQuantity;
    }

    public int getWdProductsReport() {
        return wdProductsReport;
    }

    public void setWdProductsReport(int wdProductsReport) {
        this.wdProductsReport = wdProductsReport;
    }

    public int getWdOperatorReport() {
        return wdOperatorReport;
    }

    public void setWdOperatorReport(int wdOperatorReport) {
        this.wdOperatorReport = wdOperatorReport;
    }

    public int getWdPluReport() {
        return wdPluReport;
    }

    public void setWdPluReport(int wdPluReport) {
        this.wdPluReport = wdPluReport;
    }

    public int getWdStateReport() {
        return wdStateReport;
    }

    public void setWdStateReport(int wdStateReport) {
        this.wdStateReport = wdStateReport;
    }

    public int getWdDailyReport() {
        return wdDailyReport;
    }

    public void setWdDailyReport(int wdDailyReport) {
        this.wdDailyReport = wdDailyReport;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isLoyality() {
        return loyality;
    }

    public void setLoyality(boolean loyality) {
        this.loyality = loyality;
    }

    public String getLCD() {
        return LCD;
    }

    public int getUplacenIznos() {
        return uplacenIznos;
    }

    public void setUplacenIznos(int uplacenIznos) {
        this.uplacenIznos = uplacenIznos;
    }

    public int getTezinskiBarKod() {
        return tezinskiBarKod;
    }

    public void setTezinskiBarKod(int tezinskiBarKod) {
        this.tezinskiBarKod = tezinskiBarKod;
    }

    public boolean isSabiranjeArtikala() {
        return sabiranjeArtikala;
    }

    public void setSabiranjeArtikala(boolean sabiranjeArtikala) {
        this.sabiranjeArtikala = sabiranjeArtikala;
    }

    public String getPozadina() {
        return pozadina;
    }

    public void setPozadina(String pozadina) {
        this.pozadina = pozadina;
    }

    public boolean isKolPlukod() {
        return kolPlukod;
    }

    public void setKolPlukod(boolean kolPlukod) {
        this.kolPlukod = kolPlukod;
    }

    public boolean isKolStanje() {
        return kolStanje;
    }

    public void setKolStanje(boolean kolStanje) {
        this.kolStanje = kolStanje;
    }

    public boolean isNumerikUkljucen() {
        return numerikUkljucen;
    }

    public void setNumerikUkljucen(boolean numerikUkljucen) {
        this.numerikUkljucen = numerikUkljucen;
    }

    public String getJasperToPDF() {
        return jasperToPDF;
    }

    public void setJasperToPDF(String jasperToPDF) {
        this.jasperToPDF = jasperToPDF;
    }

    public int getBrojArtikalaZaUcitavanje() {
        return brojArtikalaZaUcitavanje;
    }

    public void setBrojArtikalaZaUcitavanje(int brojArtikalaZaUcitavanje) {
        this.brojArtikalaZaUcitavanje = brojArtikalaZaUcitavanje;
    }

    public boolean isPonudiSledeciKod() {
        return ponudiSledeciKod;
    }

    public void setPonudiSledeciKod(boolean ponudiSledeciKod) {
        this.ponudiSledeciKod = ponudiSledeciKod;
    }

    public boolean isPonudiSledeciBarKod() {
        return ponudiSledeciBarKod;
    }

    public void setPonudiSledeciBarKod(boolean ponudiSledeciBarKod) {
        this.ponudiSledeciBarKod = ponudiSledeciBarKod;
    }

    public boolean isSrednjaNabavnaCena() {
        return srednjaNabavnaCena;
    }

    public void setSrednjaNabavnaCena(boolean srednjaNabavnaCena) {
        this.srednjaNabavnaCena = srednjaNabavnaCena;
    }

    public FiscalPrinterDriver getFpDriver() {
        return fpDriver;
    }

    public void setFpDriver(FiscalPrinterDriver fpDriver) {
        this.fpDriver = fpDriver;
    }

    public boolean isTrainingMode() {
        return trainingMode;
    }

    public void setTrainingMode(boolean trainingMode) {
        this.trainingMode = trainingMode;
    }

    public String getPlstPath() {
        return plstPath;
    }

    public void setPlstPath(String plstPath) {
        this.plstPath = plstPath;
    }

    public String getLpfrPath() {
        return lpfrPath;
    }

    public void setLpfrPath(String lpfrPath) {
        this.lpfrPath = lpfrPath;
    }

    public String getPrimaryAdressVprf() {
        return primaryAdressVprf;
    }

    public String getVprfPath() {
        return vprfPath;
    }

    public void setVprfPath(String vprfPath) {
        this.vprfPath = vprfPath;
    }

    public String getPAK() {
        return PAK;
    }

    public void setPAK(String PAK) {
        this.PAK = PAK;
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getPasswordVprf() {
        return passwordVprf;
    }

    public void setPasswordVprf(String passwordVprf) {
        this.passwordVprf = passwordVprf;
    }

    public String getPutanjaSertifikat() {
        return putanjaSertifikat;
    }

    public void setPutanjaSertifikat(String putanjaSertifikat) {
        this.putanjaSertifikat = putanjaSertifikat;
    }

    public String getStampa() {
        return stampa;
    }

    public String getRefNumberTemp() {
        return refNumberTemp;
    }

    /** Reference number of the receipt being refunded, kept between the refund dialogs and the print. */
    public void setRefNumberTemp(String refNumberTemp) {
        this.refNumberTemp = refNumberTemp;
    }
}
