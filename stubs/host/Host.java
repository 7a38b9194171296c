// Stand-in host: the command line that plays the ERP host's part (database, tasks, received data, the client's workbench).
package host;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.crosslink.ip4c.task.intf.InterfaceReceive;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public final class Host {
    private static final String USAGE = String.join("\n",
            "usage: host.Host COMMAND",
            "  init                          create the database from schema.sql and host.sql",
            "  sql FILE                      run a SQL script",
            "  task TYPE_CODE [name=value]   run one interface task now (param, srcDocType, srcDocUnitId,",
            "                                srcDocNum, extDocNum, warehId)",
            "  run                           run every pending task in INTF_TASK",
            "  receive TYPE_CODE FILE...     hand CSV files (header line = column names), one per table, to the",
            "                                task's receive, which stages them and registers its tasks",
            "  wedge CLASS ARG...            run a document wedge (e.g. GdnDeliverWedge 2 GDN1) in one transaction",
            "                                with key {ARG...}, numbers as BigDecimal; prints its result or error",
            "  open NAME [ARG...]            open a screen in the workbench (a frame on its desktop, or a dialog",
            "                                whose result is printed), e.g. SapStockFrame, SapCardReadDialog,",
            "                                DocPayDialog AMOUNT [CUST_ID CUST_OWNER_ID] (the POS counter's payment)");

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(command(args));
    }

    /** Runs one command; returns the exit code. */
    public static int command(String... args) throws Exception {
        String name = args.length == 0 ? "" : args[0];
        switch (name) {
            case "init":
                init();
                System.out.println("database created");
                return 0;
            case "sql":
                runScript(new File(args[1]).getAbsolutePath());
                return 0;
            case "task":
                VariantHolder<String> msg = new VariantHolder<>();
                boolean done = task(args, msg);
                System.out.println((done ? "Y " : "N ") + (msg.value == null ? "" : msg.value));
                return done ? 0 : 1;
            case "receive":
                VariantHolder<String> errMsg = new VariantHolder<>();
                VariantHolder<Object> taskData = new VariantHolder<>();
                boolean received = receive(args, taskData, errMsg);
                System.out.println(received ? "Y " + ((Object[]) taskData.value).length + " task(s) registered" : "N " + errMsg.value);
                return received ? 0 : 1;
            case "run":
                System.out.println(TaskRunner.runPending() + " task(s) run");
                return 0;
            case "wedge":
                try {
                    System.out.println(wedge(args));
                    return 0;
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return 1;
                }
            case "open":
                Workbench workbench = new Workbench();
                Object opened = workbench.open(args[1], Arrays.copyOfRange(args, 2, args.length));
                if (opened instanceof FunctionFrame) {
                    workbench.waitClosed();
                } else {
                    System.out.println(opened);
                    workbench.close();
                }
                return 0;
            default:
                System.err.println(USAGE);
                return 2;
        }
    }

    /** Creates the database anew from schema.sql and host.sql. */
    public static void init() throws Exception {
        TxUnit.run(2, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            runScript("classpath:/schema.sql");
            runScript("classpath:/host.sql");
            return null;
        });
    }

    public static void runScript(String location) throws Exception {
        TxUnit.run(1, () -> {
            try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")) {
                ps.setString(1, location);
                return ps.execute();
            }
        });
    }

    /** Registers the task of `task TYPE_CODE [name=value ...]` and executes it now. */
    public static boolean task(String[] args, VariantHolder<String> msg) throws Exception {
        TaskEntity task = new TaskEntity();
        task.setTypeCode(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            switch (pair[0]) {
                case "param": task.setParam(value); break;
                case "srcDocType": task.setSrcDocType(value); break;
                case "srcDocUnitId": task.setSrcDocUnitId(new BigDecimal(value)); break;
                case "srcDocNum": task.setSrcDocNum(value); break;
                case "extDocNum": task.setExtDocNum(new BigDecimal(value)); break;
                case "warehId": task.setWarehId(new BigDecimal(value)); break;
                default: throw new IllegalArgumentException("unknown task field: " + pair[0]);
            }
        }
        ((InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class)).register(task);
        return TaskRunner.executeAndStore(task, msg);
    }

    /**
     * `wedge CLASS ARG...`: runs the wedge (a simple name under com.taldevo.crosslink.wedge, or a full name)
     * as the document's action does, in one transaction with key Object[]{ARG...}, a number as BigDecimal.
     */
    public static Object wedge(String[] args) throws Exception {
        String name = args[1].contains(".") ? args[1] : "com.taldevo.crosslink.wedge." + args[1];
        Wedge wedge = (Wedge) Class.forName(name).getDeclaredConstructor().newInstance();
        Object[] key = new Object[args.length - 2];
        for (int i = 0; i < key.length; i++) {
            try {
                key[i] = new BigDecimal(args[i + 2]);
            } catch (NumberFormatException e) {
                key[i] = args[i + 2];
            }
        }
        return TxUnit.run(1, () -> wedge.run(key));
    }

    /**
     * `receive TYPE_CODE FILE...`: the task's home receives the files as the ip4c receiver hands them
     * on, one record set per table: the record set itself for one table, an array of them for more.
     */
    public static boolean receive(String[] args, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws Exception {
        RecordSet[] sets = new RecordSet[args.length - 2];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = readCsv(Path.of(args[i + 2]));
        }
        InterfaceReceive home = (InterfaceReceive) WaiterFactory.getWaiter(TaskRunner.home(args[1]));
        return home.receive(sets.length == 1 ? sets[0] : sets, taskData, errMsg);
    }

    /** A UTF-8 CSV file: the header line names the fields; an empty cell is null; cells may be quoted. */
    static RecordSet readCsv(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] names = cells(lines.get(0).replace("\uFEFF", ""));
        RecordFormat format = new RecordFormat(file.getFileName().toString());
        for (String name : names) {
            format.appendField(new RecordFieldFormat(name));
        }
        RecordSet set = new RecordSet(format);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) {
                String[] cells = cells(line);
                Record record = set.append();
                for (int i = 0; i < names.length && i < cells.length; i++) {
                    record.setValue(i, cells[i].isEmpty() ? null : cells[i]);
                }
            }
        }
        return set;
    }

    private static String[] cells(String line) {
        String[] cells = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i].trim();
            cells[i] = cell.length() > 1 && cell.startsWith("\"") && cell.endsWith("\"")
                    ? cell.substring(1, cell.length() - 1).replace("\"\"", "\"") : cell;
        }
        return cells;
    }
}
