def css = new File(basedir, 'target/webapp-1/css')
// Desktop and mobile builds, minified; the subfolder's file lands flat; no partial is built
assert new File(css, 'main.css').text == '.a{color:red}.a .b{margin:0}'
assert new File(css, 'main-mobile.css').text == '.a{color:blue}.a .b{margin:0}'
assert new File(css, 'other.css').text == '.s{padding:1px}'
assert css.list().sort() == ['bad-mobile.css', 'bad.css', 'extra-mobile.css', 'main-mobile.css', 'main.css',
        'other-mobile.css', 'other.css']
// The SCSS error is logged and the rest of that file is still built
def log = new File(basedir, 'build.log').text
assert log.contains('nothere not found')
assert new File(css, 'bad.css').text == '.x{color:red}'
// Settings move where it reads and writes
assert new File(basedir, 'target/moved/styles').list().sort() == ['other-mobile.css', 'other.css']
// Turned off, or no SCSS folder: nothing written, a line logged
assert log.contains('Plugin is not active') && !new File(basedir, 'target/off').exists()
assert log.contains('Input dir does not exist') && !new File(basedir, 'target/none').exists()
