package it.galtelio.xbrl.ni.ui;

/* Avvio del programma: il taxDate è il primo argomento, "2015-12-14" se manca */
public class Main {

	public static void main(String[] args) {
		new FramePrincipale(args.length > 0 ? args[0] : "2015-12-14");
	}
}
