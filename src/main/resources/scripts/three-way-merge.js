// Writes a common ancestor and two edited versions of it, then opens a three-way comparison.
var Files = java.nio.file.Files;
var dir = Files.createTempDirectory("garmedor-sample");
function write(name, text) {
	var file = dir.resolve(name);
	Files.writeString(file, text);
	return file.toString();
}
var base = write("base.txt", "one\ntwo\nthree\nfour\n");
var mine = write("mine.txt", "one\n2\nthree\nfour\n");
var theirs = write("theirs.txt", "one\ntwo\nthree\nFOUR\n");
var doc = compare(mine, theirs, base);
print("Three-way:", doc.displayName(), "three-way =", doc.isThreeWay());
