b4
