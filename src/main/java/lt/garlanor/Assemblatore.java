/*
 * Translates a whitespace-separated source into Macchina code in one pass, emitting each
 * instruction through a Codice as its word is read. assembla drives the scan. Words ending in ':'
 * go to definisciEtichetta, mnemonics are looked up in the two tables, and operands go to
 * generaConOperando. Defined label addresses live in etichette. Uses of a label not yet defined
 * are generated partially, their addresses are kept in daCompletare, and they are patched when the
 * label appears. Every error throws before fineCodice, and main reduces errors to one line on
 * standard error.
 */
package lt.garlanor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Assembler for Macchina. The source is words separated by white space: mnemonics, their
 * operands (whole numbers or label names) and labels, each defined by a word ending in ':'.
 */
public class Assemblatore {
    /**
     * Mnemonics that consume the next word as their operand, whatever it is, so 'JUMP HALT' treats
     * HALT as a label name; ten pairs is exactly the limit Map.of accepts.
     */
    private static final Map<String, Integer> CON_OPERANDO = Map.of(
            "PUSH", Macchina.PUSH, "PUSH=", Macchina.PUSHIMM, "POP", Macchina.POP,
            "JUMP", Macchina.JUMP, "JZERO", Macchina.JZERO, "JNZERO", Macchina.JNZERO,
            "JGTZ", Macchina.JGTZ, "JGEZ", Macchina.JGEZ, "JLTZ", Macchina.JLTZ,
            "JLEZ", Macchina.JLEZ);
    /**
     * Seventeen mnemonics that stand alone; that count exceeds Map.of's ten pairs, hence
     * Map.ofEntries, and no key here also appears in CON_OPERANDO.
     */
    private static final Map<String, Integer> SENZA_OPERANDO = Map.ofEntries(
            Map.entry("PUSH*", Macchina.PUSHIND), Map.entry("POP*", Macchina.POPIND),
            Map.entry("POP=", Macchina.POPIMM), Map.entry("ADD", Macchina.ADD),
            Map.entry("SUB", Macchina.SUB), Map.entry("MUL", Macchina.MUL),
            Map.entry("DIV", Macchina.DIV), Map.entry("JUMP*", Macchina.JUMPIND),
            Map.entry("INPUT", Macchina.INPUT), Map.entry("INPUTCH", Macchina.INPUTCH),
            Map.entry("OUTPUT", Macchina.OUTPUT), Map.entry("OUTPUTCH", Macchina.OUTPUTCH),
            Map.entry("MOVESP", Macchina.MOVESP), Map.entry("PUSHPC", Macchina.PUSHPC),
            Map.entry("PUSHSP", Macchina.PUSHSP), Map.entry("PUSHSIZE", Macchina.PUSHSIZE),
            Map.entry("HALT", Macchina.HALT));

    private String sorgente;
    private Codice codice;
    private Map<String, Integer> etichette = new HashMap<>(); // indirizzi delle etichette
    /**
     * Names are removed as their labels get defined, so an empty map after the scan means every
     * reference was resolved.
     */
    private Map<String, List<Integer>> daCompletare = new HashMap<>(); // operandi in attesa

    public static void main(String... args) {
        if (args.length == 0) {
            System.err.println("uso: Assemblatore sorgente [eseguibile]");
            return;
        }

        // With only a source named, the executable goes to Macchina.ESEG_DEFAULT.
        String nomeEseguibile = args.length > 1 ? args[1] : Macchina.ESEG_DEFAULT;

        try {
            new Assemblatore(args[0], nomeEseguibile).assembla();
        } catch (IOException ioe) {
            System.err.println("errore di lettura");
        } catch (AssemblatoreException ae) {
            System.err.println(ae.getMessage());
        }
    }

    /**
       *  pre: nomeSorgente != null, nomeEseguibile != null
       * post: il sorgente e' stato letto, il codice e' vuoto
       */
    public Assemblatore(String nomeSorgente, String nomeEseguibile) throws IOException {
        // The whole source is read at once; a missing file fails here, before any Codice is
        // created.
        sorgente = Files.readString(Path.of(nomeSorgente));
        codice = new Codice(nomeEseguibile);
    }

    /**
       *  pre: --
       * post: se il sorgente e' corretto l'eseguibile e' stato scritto,
       *       altrimenti e' lanciata AssemblatoreException e
       *       nessun eseguibile e' stato scritto
       */
    public void assembla() throws IOException {
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed, so line layout carries no meaning.
        StringTokenizer parole = new StringTokenizer(sorgente);

        while (parole.hasMoreTokens()) {
            String parola = parole.nextToken();

            // The label test comes first, so 'HALT:' defines a label named HALT instead of being
            // an instruction.
            if (parola.endsWith(":")) {
                definisciEtichetta(parola.substring(0, parola.length() - 1));
            } else if (SENZA_OPERANDO.containsKey(parola)) {
                codice.genera(SENZA_OPERANDO.get(parola));
            } else if (CON_OPERANDO.containsKey(parola)) {
                // A final operand mnemonic, e.g. 'HALT PUSH', is reported here rather than failing
                // inside nextToken.
                if (!parole.hasMoreTokens()) {
                    throw new AssemblatoreException("operando mancante dopo " + parola);
                }
                generaConOperando(CON_OPERANDO.get(parola), parole.nextToken());
            } else {
                throw new AssemblatoreException("istruzione sconosciuta: " + parola);
            }
        }

        // Only one missing name is reported, whichever the HashMap iterates first.
        if (!daCompletare.isEmpty()) {
            throw new AssemblatoreException("etichetta non definita: "
                    + daCompletare.keySet().iterator().next());
        }
        codice.fineCodice();
    }

    // l'etichetta vale l'indirizzo della prossima istruzione; gli
    // operandi che la attendevano sono completati
    private void definisciEtichetta(String nome) {
        if (etichette.containsKey(nome)) {
            throw new AssemblatoreException("etichetta definita due volte: " + nome);
        }

        // Read before anything else is generated, so in 'dopo: PUSH= -3' the label gets the
        // address of PUSH=.
        int indirizzo = codice.indirizzoProssimaIstruzione();
        etichette.put(nome, indirizzo);

        // remove both fetches and clears the pending uses; later uses find the name in etichette
        // instead.
        List<Integer> operandi = daCompletare.remove(nome);
        if (operandi != null) {
            for (int indirizzoOperando : operandi) {
                codice.completaIstruzione(indirizzoOperando, indirizzo);
            }
        }
    }

    // l'operando e' un numero intero o il nome di un'etichetta
    private void generaConOperando(int istruzione, String operando) {
        try {
            // Any word that parses as an int, sign included as in '-3', is a number and is never
            // looked up as a label.
            codice.genera(istruzione, Integer.parseInt(operando));
        } catch (NumberFormatException nfe) {
            if (etichette.containsKey(operando)) {
                codice.genera(istruzione, etichette.get(operando));
            } else {
                // The value from generaParziale is what completaIstruzione later receives; 'JUMP
                // dopo JUMP dopo dopo:' stores two entries under dopo, both set to 4.
                daCompletare.computeIfAbsent(operando, k -> new ArrayList<>())
                        .add(codice.generaParziale(istruzione));
            }
        }
    }
}
