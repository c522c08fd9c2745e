b6
