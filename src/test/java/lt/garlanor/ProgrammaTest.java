/*
 * End-to-end tests that assemble sources into a temporary folder, run Macchina on the result and
 * compare what it prints. Before and After swap System.out and System.err for in-memory buffers
 * and restore all three standard streams, so each test sees only its own output. input installs a
 * fixed System.in. The helpers sorgente and assembla write the source to a fresh file and call
 * Assemblatore.main with an explicit executable path.
 */
package lt.garlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgrammaTest {
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();

    private final InputStream inOriginale = System.in;
    private final PrintStream outOriginale = System.out;
    private final PrintStream errOriginale = System.err;
    /**
     * Autoflushing PrintStreams over these buffers collect what the code under test prints; reset
     * clears them between runs within one test.
     */
    private final ByteArrayOutputStream uscita = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errori = new ByteArrayOutputStream();

    @Before
    public void redirigi() {
        System.setOut(new PrintStream(uscita, true));
        System.setErr(new PrintStream(errori, true));
    }

    @After
    public void ripristina() {
        // System.in is restored here though only input replaces it.
        System.setIn(inOriginale);
        System.setOut(outOriginale);
        System.setErr(errOriginale);
    }

    private String sorgente(String testo) throws IOException {
        File file = cartella.newFile();
        Files.writeString(file.toPath(), testo);
        return file.getPath();
    }

    private String assembla(String testo) throws IOException {
        String nomeEseguibile = new File(cartella.getRoot(), "eseguibile").getPath();
        Assemblatore.main(sorgente(testo), nomeEseguibile);
        return nomeEseguibile;
    }

    private void input(String testo) {
        System.setIn(new ByteArrayInputStream(testo.getBytes()));
    }

    @Test
    public void assemblaEdEsegueIlFattorialeDelReadme() throws IOException {
        // Assembling without an executable name writes Macchina.ESEG_DEFAULT outside the temporary
        // folder, so finally removes it even if the run fails.
        File eseguibile = new File(Macchina.ESEG_DEFAULT);
        try {
            // Computes n! with 9000 holding n and 9001 the product: for input 5 the product goes
            // 1, 5, 20, 60, 120, 120 while n counts down to 0, then PUSH= 10 OUTPUTCH adds the
            // newline in '120\n'.
            Assemblatore.main(sorgente("INPUT POP 9000 PUSH= 1 POP 9001\n"
                    + "ciclo: PUSH 9000 JLEZ fine\n"
                    + "PUSH 9001 PUSH 9000 MUL POP 9001\n"
                    + "PUSH 9000 PUSH= 1 SUB POP 9000 JUMP ciclo\n"
                    + "fine: PUSH 9001 OUTPUT PUSH= 10 OUTPUTCH HALT\n"));
            input("5\n");
            Macchina.main();
        } finally {
            eseguibile.delete();
        }
        assertEquals("120\n", uscita.toString());
        assertEquals("", errori.toString());
    }

    @Test
    public void sottoprogrammaConEtichetteInAvantiEIndietro() throws IOException {
        // stampa acts as a subroutine: PUSH= ritorno pushes the return address, stampa prints with
        // OUTPUTCH and JUMP* returns; ritorno is used before its definition and ciclo after,
        // covering both reference directions.
        String eseguibile = assembla("ciclo:\tINPUTCH POP 9000 PUSH 9000 JZERO fine\n"
                + "\tPUSH= ritorno PUSH 9000 JUMP stampa\n"
                + "ritorno: JUMP ciclo\n"
                + "stampa: OUTPUTCH JUMP*\n"
                + "fine: HALT");
        input("ciao\n");
        Macchina.main(eseguibile);
        // The expected text omits the input's newline, so the loop ends before printing it.
        assertEquals("ciao", uscita.toString());

        uscita.reset();
        input("");
        Macchina.main(eseguibile);
        assertEquals("", uscita.toString());
        assertEquals("", errori.toString());
    }

    @Test
    public void elencaSenzaEseguire() throws IOException {
        Macchina.main("-L", assembla("JUMP dopo JUMP dopo dopo: PUSH= -3 OUTPUT HALT"));
        // Operand instructions take two cells and the others one, giving addresses 0, 2, 4, 6, 7;
        // both forward JUMPs were patched to 4, where dopo is.
        assertEquals(" 0 JUMP   4\n 2 JUMP   4\n 4 PUSH=  -3\n 6 OUTPUT\n 7 HALT\n\n",
                uscita.toString());
    }

    @Test
    public void elencaETracciaConOpzioniUnite() throws IOException {
        Macchina.main("-ld", assembla("PUSH= 7 OUTPUT HALT"));
        String elenco = " 0 PUSH=  7\n 2 OUTPUT\n 3 HALT\n";
        // Listing first, then a blank line, then the trace, in which the 7 printed by OUTPUT comes
        // right before the HALT line.
        assertEquals(elenco + "\n" + " 0 PUSH=  7\n 2 OUTPUT\n7 3 HALT\n", uscita.toString());
    }

    @Test
    public void erroriDellAssemblatoreNonScrivonoEseguibile() throws IOException {
        // Each source must fail with exactly this one-line message; the source string labels a
        // failing assertion.
        String[][] casi = {
            {"ADD FOO HALT", "istruzione sconosciuta: FOO"},
            {"HALT PUSH", "operando mancante dopo PUSH"},
            {"qui: HALT qui: HALT", "etichetta definita due volte: qui"},
            {"JUMP altrove HALT", "etichetta non definita: altrove"},
        };
        for (String[] caso : casi) {
            errori.reset();
            String eseguibile = assembla(caso[0]);
            assertEquals(caso[1] + "\n", errori.toString());
            // All cases share one executable path, so this also confirms no earlier case left a
            // file behind.
            assertFalse(caso[0], new File(eseguibile).exists());
        }

        errori.reset();
        Assemblatore.main(new File(cartella.getRoot(), "manca").getPath());
        assertEquals("errore di lettura\n", errori.toString());
    }

    @Test
    public void erroriDellaMacchina() throws IOException {
        Macchina.main(assembla("PUSH= 1 PUSH= 0 DIV HALT"));
        // Division by zero reaches the test as the exception's text on standard error, not as a
        // thrown exception.
        assertEquals("java.lang.ArithmeticException: / by zero\n", errori.toString());

        errori.reset();
        Macchina.main(new File(cartella.getRoot(), "manca").getPath());
        assertEquals("errore di lettura\n", errori.toString());
    }
}
