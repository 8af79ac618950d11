/*
 * Simulates a device's answers to management commands. executeCommand logs each request, bumps a
 * process-wide call count, and then picks one of three canned replies by searching the command
 * text. A command containing query_state gets a status document in which two counters echo the
 * running call count. One containing query_setting gets a configuration document that never
 * changes. Anything else gets a short acknowledgement. The static counter is the only state,
 * shared by every instance, so replies depend on how many calls came before across all instances,
 * never on the device ID; no call order is required, and construction only logs.
 */
package com.pelviza.dms;

/**
 * Declares no instance fields, so every instance behaves the same and shares the static counter.
 * Creating a fresh instance per request therefore gives the same reply sequence as reusing one:
 * two instances each called once still produce counts 1 and 2, not 1 and 1. A maintainer adding
 * per-device state must add it here explicitly, because the device ID passed to executeCommand is
 * only logged today and never stored or looked up.
 */
public class DeviceService {

	/**
	 * Process-wide tally of executeCommand calls, starting at zero when the class is initialised
	 * and never reset by the constructor or anywhere else in the class. Because it is static and
	 * package-visible, it is shared by every DeviceService in the same class loader, and other
	 * classes in the package can read or overwrite it. As a plain int it wraps to
	 * Integer.MIN_VALUE after Integer.MAX_VALUE increments, and the state reply would then show
	 * negative counts. A test that expects a fixed count must account for calls made earlier in
	 * the same JVM.
	 */
	static int counter = 0;

	/**
	 * Does no setup beyond a console message. In particular, it leaves counter untouched, so a new
	 * instance continues the count left by earlier ones. Nothing has to be called before
	 * executeCommand, and the instance can answer commands as soon as construction returns.
	 */
	public DeviceService() 
	{
		// Writes to standard output on every construction. The number of these lines in the
		// console therefore shows how many instances were created, which helps tell one shared
		// service apart from one instance per request.
		System.out.println("DeviceService CTOR");
	}

	// Answers state and setting queries with fixed RCI replies; the call counter fills a few statistics fields.
	public String executeCommand(String deviceID, String command) {
		// The increment comes before the log line and before any matching, so every call is
		// counted. That includes calls that fall through to the plain acknowledgement, and calls
		// whose command is null, which throw a NullPointerException at the first indexOf after the
		// count has already risen. For example, after one query_setting call and one unknown
		// command, the next query_state call reports 3, not 1. Moving this line below the matching
		// would change every later reported number.
		counter++;
		// Logs both arguments before any matching, so even a call that fails on a null command
		// leaves a trace. String concatenation prints a null deviceID or command as the text null
		// instead of throwing. The device ID is used only here and plays no part in the reply.
		System.out.println("com.pelviza.dms.DeviceService.executeCommand: deviceID=" + deviceID + " command=" + command);
		// The fallback reply, returned when the command contains neither marker. For example, an
		// empty command yields -1 from both indexOf calls and ends here. The same happens when a
		// marker differs only in case, such as QUERY_STATE, because indexOf compares characters
		// exactly.
		String result = "ack!";
		// Matches by substring anywhere in the command, not by parsing it, so a full request
		// document such as one wrapping an empty query_state element qualifies as readily as the
		// bare word. This test runs first, so a command containing both query_state and
		// query_setting gets the state reply. Reordering the two branches would flip that case.
		// Whitespace or other text around the marker does not matter.
		if (command.indexOf("query_state") >= 0) {
			// Builds the status reply anew on each call, because counter sits between the literals
			// and the expression is therefore not a compile-time constant. The count is spliced
			// into exactly two elements, overrun_err in serial_stats and ipinreceives in
			// net_stats. On the fifth call overall, both read 5. Every other value, including the
			// five asserted gpio pins, is a literal and stays the same across calls. Since only an
			// int is inserted, the reply needs no XML escaping.
			result = 
			"<rci_reply version=\"1.1\"><query_state>" +
				"<gpio>"+
					"<pin1>asserted</pin1>" +
					"<pin2>asserted</pin2>" +
					"<pin3>asserted</pin3>" +
					"<pin4>asserted</pin4>" +
					"<pin5>asserted</pin5>" +
				"</gpio>" +
					"<device_info>" +
					"<mac>00:40:9D:23:17:D9</mac>" +
					"<product>Digi Connect ME</product>" +
					"<company>Digi International Inc.</company>" +
					"<vendorid>44494749</vendorid>" +
					"<boot>release_82000869_A</boot>" +
					"<post>release_82000867_A</post>" +
					"<firmware>Version 82000856_E_SA1 05/17/2004</firmware>" +
				"</device_info>" +
				"<serial_stats index=\"1\">" +
					"<overrun_err>" + counter + "</overrun_err>" +
					"<overflow_err>0</overflow_err>" +
					"<frame_err>0</frame_err>" +
					"<parity_err>0</parity_err>" +
					"<breaks>0</breaks>" +
					"<rx>0</rx>" +
					"<tx>0</tx>" +
					"<dtr>off</dtr>" +
					"<rts>off</rts>" +
					"<cts>off</cts>" +
					"<dsr>off</dsr>" +
					"<dcd>off</dcd>" +
				"</serial_stats>" +
					"<net_stats>" +
					"<ifmtu>1500</ifmtu>" +
					"<ifspeed>100000000</ifspeed>" +
					"<ifstatus>on</ifstatus>" +
					"<ifinoctets>35011266</ifinoctets>" +
					"<ifinucastpkts>1803</ifinucastpkts>" +
					"<ifinnucastpkts>356859</ifinnucastpkts>" +
					"<ifindiscards>0</ifindiscards>" +
					"<ifinerrors>290</ifinerrors>" +
					"<ifinunknownprotos>0</ifinunknownprotos>" +
					"<ifoutoctets>1394790</ifoutoctets>" +
					"<ifoutucastpkts>1846</ifoutucastpkts>" +
					"<ifoutnucastpkts>22</ifoutnucastpkts>" +
					"<ifoutdiscards>0</ifoutdiscards>" +
					"<ifouterrors>0</ifouterrors>" +
					"<ifoutqlen>0</ifoutqlen>" +
					"<ipforwarding>1</ipforwarding>" +
					"<ipdefaultttl>60</ipdefaultttl>" +
					"<ipinreceives>" + counter + "</ipinreceives>" +
					"<ipinhdrerrors>0</ipinhdrerrors>" +
					"<ipinaddrerrors>14</ipinaddrerrors>" +
					"<ipforwdatagrams>0</ipforwdatagrams>" +
					"<ipinunknownprotos>0</ipinunknownprotos>" +
					"<ipindiscards>0</ipindiscards>" +
					"<ipoutdiscards>0</ipoutdiscards>" +
					"<ipoutnoroutes>0</ipoutnoroutes>" +
					"<ipreasmtimeout>60</ipreasmtimeout>" +
					"<ipreasmreqds>0</ipreasmreqds>" +
					"<ipreasmoks>0</ipreasmoks>" +
					"<ipreasmfails>0</ipreasmfails>" +
					"<ipfragoks>0</ipfragoks>" +
					"<ipfragfails>0</ipfragfails>" +
					"<ipfragcreates>0</ipfragcreates>" +
					"<iproutingdiscards>0</iproutingdiscards>" +
					"<icmpinmsgs>0</icmpinmsgs>" +
					"<icmpinerrors>0</icmpinerrors>" +
					"<icmpindestunreachs>0</icmpindestunreachs>" +
					"<tcprtoalgorithm>1</tcprtoalgorithm>" +
					"<tcprtomin>1000</tcprtomin>" +
					"<tcprtomax>10000</tcprtomax>" +
					"<tcpmaxconn>4294967295</tcpmaxconn>" +
					"<tcpactiveopens>2</tcpactiveopens>" +
					"<tcppassiveopens>105</tcppassiveopens>" +
					"<tcpattemptfails>0</tcpattemptfails>" +
					"<tcpestabresets>5</tcpestabresets>" +
					"<tcpcurrestab>3</tcpcurrestab>" +
					"<tcpinsegs>1813</tcpinsegs>" +
					"<tcpoutsegs>1845</tcpoutsegs>" +
					"<tcpretranssegs>0</tcpretranssegs>" +
					"<tcpinerrs>0</tcpinerrs>" +
					"<tcpoutrsts>1</tcpoutrsts>" +
					"<udpindatagrams>339445</udpindatagrams>" +
					"<udpnoports>339435</udpnoports>" +
					"<udpinerrors>0</udpinerrors>" +
					"<udpoutdatagrams>10</udpoutdatagrams>" +
				"</net_stats>" +
					"<device_stats>" +
					"<cpu>15</cpu>" +
					"<uptime>963847</uptime>" +
					"<totalmem>8388608</totalmem>" +
					"<usedmem>4994628</usedmem>" +
					"<freemem>3393980</freemem>" +
				"</device_stats>" +
					"<boot_stats>" +
					"<dhcp>off</dhcp>" +
					"<autoip>off</autoip>" +
					"<static>on</static>" +
					"<ip>10.20.1.50</ip>" +
					"<subnet>255.255.255.0</subnet>" +
					"<gateway>10.20.1.1</gateway>" +
					"<eth_speed>100</eth_speed>" +
					"<eth_duplex>half</eth_duplex>" +
				"</boot_stats>" +
			"</query_state></rci_reply>";
		} else if (command.indexOf("query_setting") >= 0) {
			// Made only of string literals joined by plus, so Java folds it into a single constant
			// string at compile time, and every call returns that same interned value with no
			// counter inside. It holds 32 alarm entries and 64 dest entries with sequential index
			// attributes, plus four identical portbuffer elements. Because the folded text is
			// stored as one class-file constant, any added entries must keep its encoded size
			// under the 65535-byte limit of such constants, or the class will not compile.
			result = 
			"<rci_reply version=\"1.1\"><query_setting>" +
				"<boot><static>on</static><dhcp>off</dhcp><autoip>off</autoip>" +
					"<ip>10.20.1.50</ip><subnet>255.255.255.0</subnet><gateway>10.20.1.1</gateway>" +
					"<eth_speed>auto</eth_speed><eth_duplex>half</eth_duplex>" +
				"</boot>" +
				"<serial><baud>9600</baud><databits>8</databits><stopbits>1</stopbits><parity>none</parity>" +
					"<flowcontrol>software</flowcontrol><desc></desc><rtsflow>off</rtsflow>" +
					"<predelay>0</predelay><postdelay>0</postdelay><rciserial>off</rciserial><bitgap>10</bitgap>" +
				"</serial>" +
				"<gpio_mode><pin1>serial</pin1><pin2>serial</pin2><pin3>serial</pin3><pin4>serial</pin4><pin5>serial</pin5></gpio_mode>" +
				"<gpio_alarm><state>off</state><smtp_server>0.0.0.0</smtp_server><from></from>" +
					"<alarm index=\"1\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"2\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"3\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"4\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"5\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"6\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"7\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"8\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"9\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"10\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"11\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"12\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"13\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"14\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"15\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"16\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"17\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"18\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"19\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"20\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"21\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"22\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"23\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"24\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"25\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"26\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"27\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"28\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"29\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"30\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"31\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"<alarm index=\"32\"><trigger_on_state>off</trigger_on_state><alarm_interval>10</alarm_interval>" +
						"<alarm_throttle>10</alarm_throttle><monitor_mask>0x00000000</monitor_mask>" +
						"<state_mask>0x00000000</state_mask><priority>normal</priority><subject></subject>" +
						"<state>off</state><to></to><cc></cc><match_string>default</match_string>" +
						"<port>1</port><trigger_mode>gpio</trigger_mode><alarm_type>snmptrap</alarm_type></alarm>" +
					"</gpio_alarm>" +
				"<autoconnect><state>off</state><trigger>always</trigger><service>raw</service>" +
					"<desc></desc><address>0.0.0.0</address><port>0</port><pattern></pattern><strip_pattern>on</strip_pattern>" +
				"</autoconnect>" +
				"<udp_serial><state>off</state><trigger_on_pattern>off</trigger_on_pattern><pattern></pattern>" +
					"<strip_pattern>off</strip_pattern><trigger_on_timeout>off</trigger_on_timeout>" +
					"<timeout>1000</timeout><count>1024</count><socketid_state>off</socketid_state>" +
					"<socketid_string></socketid_string><closetime>0</closetime>" +
					"<dest index=\"1\">" +
						"<state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"2\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"3\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"4\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"5\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"6\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"7\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"8\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"9\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"10\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"11\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"12\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"13\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"14\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"15\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"16\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"17\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"18\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"19\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"20\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"21\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"22\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"23\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"24\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"25\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"26\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"27\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"28\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"29\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"30\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"31\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"32\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"33\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"34\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"35\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"36\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"37\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"38\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"39\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"40\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"41\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"42\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"43\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"44\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"45\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"46\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"47\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"48\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"49\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"50\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"51\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"52\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"53\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"54\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"55\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"56\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"57\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"58\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"59\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"60\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"61\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"62\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"63\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
					"<dest index=\"64\"><state>off</state><desc></desc><address>0.0.0.0</address><port>0</port></dest>" +
				"</udp_serial>" +
				"<telnet><state>on</state><port>23</port><desc>Telnet Service</desc></telnet>" +
				"<https><state>on</state><port>443</port><desc>HTTPS Service</desc></https>" +
				"<secure_realport><state>on</state><port>1027</port><desc>Encrypted RealPort Service</desc></secure_realport>" +
				"<telnet_server><state>on</state><port>2001</port><desc>Telnet Server (Port 1)</desc></telnet_server>" +
				"<tcp_server><state>on</state><port>2101</port><desc>TCP Server (Port 1)</desc></tcp_server>" +
				"<udp_server><state>on</state><port>2101</port><desc>Serial/UDP Server (Port 1)</desc></udp_server>" +
				"<securesocket><state>on</state><port>2601</port><desc>Secure Socket Service (Port 1)</desc></securesocket>" +
				"<realport><state>on</state><port>771</port><desc>RealPort Service</desc></realport>" +
				"<lpd><state>on</state><port>515</port><desc>Line Printer Daemon</desc></lpd>" +
				"<pmodem_pool><state>on</state><port>50000</port><desc>Modem Emulation (Pool)</desc></pmodem_pool>" +
				"<pmodem_service><state>on</state><port>50001</port><desc>Modem Emulation (Port 1)</desc></pmodem_service>" +
				"<http><state>on</state><port>80</port><desc>HTTP Service</desc></http>" +
				"<snmp><state>on</state><port>161</port><desc>SNMP Service</desc></snmp>" +
				"<addp><state>on</state><port>2362</port><desc>ADDP Service</desc></addp>" +
				"<rlogin><state>on</state><port>513</port><desc>Rlogin Service</desc></rlogin>" +
				"<rsh><state>on</state><port>514</port><desc>Rsh Service</desc></rsh>" +
				"<simple_password><username>root</username><password_mode>always_accept</password_mode>" +
					"<public_comm>public</public_comm><private_comm>private</private_comm>" +
				"</simple_password>" +
				"<tcp_serial><socketid_state>off</socketid_state><socketid_string></socketid_string>" +
					"<hangup_dcd>off</hangup_dcd><hangup_dsr>off</hangup_dsr><idle_timeout>0</idle_timeout>" +
					"<fwd_buffered>off</fwd_buffered><fwd_count>1024</fwd_count><fwd_trigger_on_timeout>off</fwd_trigger_on_timeout>" +
					"<fwd_timeout>1000</fwd_timeout><fwd_trigger_on_pattern>off</fwd_trigger_on_pattern><fwd_pattern></fwd_pattern>" +
					"<fwd_strip_pattern>off</fwd_strip_pattern>" +
				"</tcp_serial>" +
			"<pmodem><state>off</state><telnet_state>off</telnet_state></pmodem>" +
			"<profile><profile_type>unassigned</profile_type></profile>" +
			"<system><contact></contact><location></location><description></description></system>" +
			"<snmp><trap_dest>0.0.0.0</trap_dest><public_community>public</public_community>" +
				"<private_community>private</private_community><snmp_sets_enabled>off</snmp_sets_enabled>" +
				"<cold_start_trap>off</cold_start_trap><link_up_trap>off</link_up_trap><auth_trap>off</auth_trap>" +
				"<login_trap>off</login_trap>" +
			"</snmp>" +
			"<portbuffer><size>32</size><state>0</state></portbuffer>" +
			"<portbuffer><size>32</size><state>0</state></portbuffer>" +
			"<portbuffer><size>32</size><state>0</state></portbuffer>" +
			"<portbuffer><size>32</size><state>0</state></portbuffer>" +
			"</query_setting></rci_reply>";
		}
		// Returns one of three values: the fallback acknowledgement, the freshly built status
		// text, or the shared settings constant. It is never null. The only way out without a
		// return value is the NullPointerException thrown for a null command, which happens after
		// the count and the log line.
		return result;
	}
	
}
