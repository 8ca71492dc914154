package rs.dorvenor.master.dal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a SQL script statement by statement on a connection. Statements end with the current
 * delimiter (";" at first); a line "DELIMITER x" switches it, so procedure and function bodies can
 * hold ";". Lines starting with "--", "//" or "#" are skipped.
 */
public class ScriptRunner {

    private final Connection connection;
    private final boolean autoCommit;
    private final boolean stopOnError;

    public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
        this.connection = connection;
        this.autoCommit = autoCommit;
        this.stopOnError = stopOnError;
    }

    /**
     * Runs the script. Without autoCommit all statements commit together at the end (rolled back
     * when a statement fails and stopOnError is set, which then throws). Without stopOnError a
     * failing statement is printed and the script goes on. The connection's own auto-commit mode
     * is restored afterwards.
     */
    public void runScript(Reader reader) throws IOException, SQLException {
        boolean original = connection.getAutoCommit();
        connection.setAutoCommit(autoCommit);
        try {
            BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
            String delimiter = ";";
            StringBuilder command = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                // Blank and comment lines are dropped only between statements. Inside an
                // unfinished statement they stay in its text.
                if (command.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("//") || trimmed.startsWith("#"))) {
                    continue;
                }
                // Checked on every line, even inside an unfinished statement. "DELIMITER " is 10
                // characters and the rest is the new delimiter, e.g. "DELIMITER $$" gives "$$".
                if (trimmed.toUpperCase().startsWith("DELIMITER ")) {
                    delimiter = trimmed.substring(10).trim();
                    continue;
                }
                if (trimmed.endsWith(delimiter)) {
                    // Cut at the last delimiter in the untrimmed line, so spaces after it are
                    // dropped. The text of this line is added without a newline.
                    command.append(line, 0, line.lastIndexOf(delimiter));
                    execute(command.toString());
                    command.setLength(0);
                } else {
                    command.append(line).append('\n');
                }
            }
            // A final statement with no delimiter after it still runs.
            if (command.toString().trim().length() > 0) {
                execute(command.toString());
            }
            if (!autoCommit) {
                connection.commit();
            }
        } catch (SQLException e) {
            if (!autoCommit) {
                connection.rollback();
            }
            throw e;
        } finally {
            connection.setAutoCommit(original);
        }
    }

    private void execute(String sql) throws SQLException {
        if (sql.trim().isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (stopOnError) {
                throw e;
            }
            System.err.println("Greška u skripti: " + e.getMessage() + "\n" + sql);
        }
    }
}
